// Stand-in for material-stepper's StepperLayout (com.stepstone.stepper, not served by any registry): shows
// the steps of its adapter one at a time in a ViewPager (id ms_stepPager, pinned to 0x7f090182 in the app's
// res/values/public.xml) that the user cannot swipe; proceed() moves on once the current step verifies.
package com.stepstone.stepper

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter

class StepperLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** Pages change only through the stepper, never by a swipe. */
    private class StepViewPager(context: Context) : ViewPager(context) {
        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = false

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(ev: MotionEvent): Boolean = false
    }

    private val pager: ViewPager = StepViewPager(context).apply {
        val pagerId = context.resources.getIdentifier("ms_stepPager", "id", context.packageName)
        id = if (pagerId != 0) pagerId else View.generateViewId()
    }

    private var stepAdapter: AbstractFragmentStepAdapter? = null

    init {
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** The step shown; set before an adapter is attached, it is the step the adapter starts on. */
    var currentStepPosition: Int = 0
        set(value) {
            field = value
            if (stepAdapter != null) pager.setCurrentItem(value, true)
        }

    val adapter: AbstractFragmentStepAdapter?
        get() = stepAdapter

    fun setAdapter(stepAdapter: AbstractFragmentStepAdapter) {
        this.stepAdapter = stepAdapter
        pager.adapter = stepAdapter
        pager.setCurrentItem(currentStepPosition, false)
    }

    /** True when [step] reports an error, so the stepper stays where it is. */
    fun verifyCurrentStep(step: Step?): Boolean {
        return step?.verifyStep() != null
    }

    /** Moves to the next step once the current one verifies; the last step has nowhere to go. */
    fun proceed() {
        val adapter = stepAdapter ?: return
        val step = adapter.fragmentManager
            .findFragmentByTag("android:switcher:" + pager.id + ":" + adapter.getItemId(currentStepPosition)) as Step?
        if (verifyCurrentStep(step)) return
        if (currentStepPosition < adapter.count - 1) {
            currentStepPosition += 1
        }
    }
}
