package app.lock.ui

import android.content.Intent
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.PopupMenu
import com.talvelor.appslocker.R
import com.talvelor.appslocker.activities.lock.LockDelegate

/**
 * Clicks on the lock screen that lead to the PIN keypad. mode 0: the fingerprint area, which
 * switches straight to the keypad; mode 1: the menu button, whose menu offers the keypad.
 * The keypad is the same lock screen opened again with OPEN_TEXT_LOCK set.
 */
class MenuClickListener(private val activity: LockDelegate, private val mode: Int) :
    View.OnClickListener, PopupMenu.OnMenuItemClickListener {

    override fun onClick(v: View) {
        when (mode) {
            0 -> openKeypad()
            1 -> {
                val popup = PopupMenu(activity, v)
                popup.menu.add(0, R.id.unlock_with_pin, 0, R.string.unlock_with_pin)
                popup.setOnMenuItemClickListener(this)
                popup.show()
            }
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId == R.id.unlock_with_pin) {
            openKeypad()
            return true
        }
        return false
    }

    /** Reopens the lock screen (same action and locked package) with the PIN keypad. */
    private fun openKeypad() {
        // A running fingerprint authentication is cancelled first, as on dismissal, so it cannot
        // unlock the screen that is being closed.
        activity.fingerprintManager?.cancelAuthentication()
        val keypadIntent = Intent(activity.intent)
        keypadIntent.putExtra("OPEN_TEXT_LOCK", true)
        activity.finish()
        activity.overridePendingTransition(0, 0)
        activity.startActivity(keypadIntent)
    }
}
