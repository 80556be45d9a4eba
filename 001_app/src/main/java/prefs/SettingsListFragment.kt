package prefs

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioGroup
import androidx.fragment.app.Fragment
import app.appslist.ChangePasswordDialogFragment
import app.appslist.ColorPickerDialogFragment
import app.util.AppUtils
import com.talvelor.appslocker.R
import com.talvelor.appslocker.activities.LockPatternActivity
import com.talvelor.appslocker.activities.MainActivity
import com.talvelor.appslocker.service.LockService

/**
 * The settings tab: the locking mode (PIN, pattern, fingerprint), setting a pattern, changing the
 * password, the theme colour and the on/off preferences the app reads. Every entry reads and writes
 * the app's preferences through AppUtils.
 */
class SettingsListFragment : Fragment() {
    private lateinit var lockingModeGroup: RadioGroup

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        lockingModeGroup = view.findViewById(R.id.locking_mode_group)
        view.findViewById<View>(R.id.set_pattern).setOnClickListener { openPatternCreation() }
        view.findViewById<View>(R.id.change_password).setOnClickListener {
            ChangePasswordDialogFragment().show(parentFragmentManager, "changePasswordDialog")
        }
        view.findViewById<View>(R.id.theme_color).setOnClickListener {
            ColorPickerDialogFragment().show(parentFragmentManager, "colorPickerDialog")
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Read again on every resume: the pattern screen sets the mode when it saves a pattern.
        showStoredValues()
    }

    private fun showStoredValues() {
        val view = requireView()
        // Listeners are detached while the stored values are shown, so showing them writes nothing.
        lockingModeGroup.setOnCheckedChangeListener(null)
        lockingModeGroup.check(
            when (AppUtils.getPreference("0", LOCKING_MODE)) {
                "1" -> R.id.mode_pattern
                "2" -> R.id.mode_fingerprint
                else -> R.id.mode_pin
            }
        )
        lockingModeGroup.setOnCheckedChangeListener { _, checkedId -> onLockingModeChosen(checkedId) }
        for ((id, key) in SWITCHES) {
            val switch = view.findViewById<CompoundButton>(id)
            switch.setOnCheckedChangeListener(null)
            // Each of these preferences is read with true as its default.
            switch.isChecked = AppUtils.getPreference(true, key) as Boolean
            switch.setOnCheckedChangeListener { _, isChecked -> AppUtils.putPreference(isChecked, key) }
        }
    }

    private fun onLockingModeChosen(checkedId: Int) {
        when (checkedId) {
            R.id.mode_pin -> AppUtils.putPreference("0", LOCKING_MODE)
            R.id.mode_fingerprint -> AppUtils.putPreference("2", LOCKING_MODE)
            R.id.mode_pattern -> {
                val pattern = AppUtils.getPreference("0", LOCKING_PATTERN) as String
                // Without a saved pattern one is drawn first; the pattern screen sets the mode then.
                if (pattern.isNotEmpty() && pattern != "0") AppUtils.putPreference("1", LOCKING_MODE)
                else return openPatternCreation()
            }
        }
        // The running lock monitors reload their mode, as PatternTask tells them.
        val changed = Intent(LockService.ACTION_SETTINGS_CHANGED)
        changed.setPackage(requireContext().packageName)
        requireContext().sendBroadcast(changed)
    }

    private fun openPatternCreation() {
        // Leaving for the pattern screen must not count as a reason for MainActivity to exit.
        (activity as? MainActivity)?.exitOnPause = false
        val intent = Intent(requireContext(), LockPatternActivity::class.java)
        intent.action = LockPatternActivity.ACTION_CREATE_PATTERN
        startActivity(intent)
    }

    companion object {
        const val LOCKING_MODE = "com.talvelor.appslocker.Locking_mode"
        const val LOCKING_PATTERN = "com.talvelor.appslocker.locking_pattern"

        /** The on/off preferences the app reads, by their switch. */
        val SWITCHES = listOf(
            R.id.switch_lock_service to "com.code.appsLocker.LOCK_SERVICE_STATUS",
            R.id.switch_notifications to "com.code.appsLocker.NOTIFICATION_STATUS",
            R.id.switch_pattern_visible to "com.talvelor.appslocker.LOCK_PATTERN_VISIBILITY",
            R.id.switch_system_wallpaper to "com.talvelor.appslocker.USE_SYSTEM_WALLPAPER",
        )
    }
}
