package com.talvelor.appslocker.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.lock.ui.LockPatternListener
import app.tasks.DispatchRunnable
import com.haibison.android.lockpattern.widget.LockPatternView
import com.talvelor.appslocker.R
import patterntasks.PatternTask

/**
 * Pattern setup. ACTION_CREATE_PATTERN records a pattern (PatternTask mode 2), asks for it again
 * after "continue" and saves it on a match (mode 1); ACTION_COMPARE_PATTERN and
 * ACTION_VERIFY_PATTERN check a drawn pattern against the saved one (mode 0). The listener is
 * LockPatternListener mode 17; RESULT_OK ends a successful run.
 */
class LockPatternActivity : AppCompatActivity(), PatternTask.Callback {

    lateinit var patternView: LockPatternView

    val clearPatternRunnable: Runnable = DispatchRunnable(this, 14)

    lateinit var confirmButton: View

    /** 1 while the first drawing is taken, 2 while it is confirmed. */
    var confirmStep = 1

    lateinit var infoText: TextView

    var minDots = 4

    val patternHelper = LockPatternListener(this, 17)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.alp_42447968_lock_pattern_activity)
        patternView = findViewById(R.id.alp_42447968_view_lock_pattern)
        infoText = findViewById(R.id.alp_42447968_textview_info)
        confirmButton = findViewById(R.id.alp_42447968_button_confirm)
        patternView.setOnPatternListener(patternHelper)
        confirmButton.setOnClickListener { onConfirmClick() }

        when (intent.action) {
            ACTION_CREATE_PATTERN -> {
                confirmButton.isEnabled = false
                infoText.setText(R.string.alp_msg_draw_an_unlock_pattern)
            }
            ACTION_COMPARE_PATTERN -> {
                confirmButton.visibility = View.GONE
                infoText.setText(R.string.alp_msg_draw_pattern_to_unlock)
            }
            ACTION_VERIFY_PATTERN -> {
                confirmButton.visibility = View.GONE
                infoText.setText(R.string.alp_msg_redraw_pattern_to_confirm)
                val pattern = intent.getParcelableArrayListExtra<LockPatternView.Cell>(EXTRA_PATTERN)
                patternView.setPattern(LockPatternView.DisplayMode.Animate, pattern)
            }
        }
    }

    /** "Continue" after the first drawing: the pattern is asked for again. */
    fun onConfirmClick() {
        if (confirmStep == 1) {
            confirmStep = 2
            patternView.clearPattern()
            patternHelper.onPatternCleared()
        }
    }

    override fun onPatternTaskResult(mode: Int, ok: Boolean) {
        if (mode == 2) {
            infoText.setText(R.string.alp_msg_pattern_recorded)
            confirmButton.isEnabled = true
        } else if (ok) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong)
            infoText.setText(R.string.alp_msg_try_again)
            patternView.postDelayed(clearPatternRunnable, 1000L)
        }
    }

    companion object {
        const val ACTION_CREATE_PATTERN = "com.talvelor.appslocker.activities.LockPatternActivity.create_pattern"
        const val ACTION_COMPARE_PATTERN = "com.talvelor.appslocker.activities.LockPatternActivity.compare_pattern"
        const val ACTION_VERIFY_PATTERN = "com.talvelor.appslocker.activities.LockPatternActivity.verify_pattern"

        /** The first drawing (Parcelable ArrayList of Cell) while creating; the shown pattern while verifying. */
        const val EXTRA_PATTERN = "com.talvelor.appslocker.activities.LockPatternActivity.pattern"
    }
}
