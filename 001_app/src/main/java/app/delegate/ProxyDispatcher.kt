/*
 * Handles navigation drawer picks for a MainActivity and lock dismissal for a LockDelegate,
 * casting the untyped target to whichever role the called method needs. Drawer picks open an
 * external link or a dialog, then close the drawer. Lock dismissal picks where to go next, then
 * stops fingerprint listening.
 */
package app.delegate

import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.MenuItem

import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment

import com.google.android.material.navigation.NavigationView
import com.talvelor.appslocker.R
import com.talvelor.appslocker.activities.MainActivity
import com.talvelor.appslocker.activities.lock.LockDelegate

import app.biometric.AuthCallback
import app.appslist.AboutDialogFragment
import app.appslist.DeviceAdminDisclosureDialogFragment
import app.appslist.FaqDialogFragment


/**
 * target must be a MainActivity when used as the drawer listener and a LockDelegate when used as
 * the auth callback; any other type throws ClassCastException at the cast.
 */
class ProxyDispatcher(@JvmField var target: Any?, @JvmField val kind: Int) :
    NavigationView.OnNavigationItemSelectedListener, AuthCallback {

    override fun onAuthError() {
        Log.w("", "")
    }

    /**
     * Returns true only when target is set; a null target returns false and leaves the drawer
     * open.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val listener = target
        if (listener != null) {
            val mainActivity = listener as MainActivity
            when (item.itemId) {
                R.id.action_privacy_policy -> {
                    mainActivity.exitOnPause = false
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data =
                        Uri.parse("https://privacy-policy.example/home")
                    // A null resolveActivity result means no app can open the link, so the intent
                    // is skipped instead of throwing ActivityNotFoundException.
                    if (intent.resolveActivity(mainActivity.packageManager) != null) {
                        mainActivity.startActivity(intent)
                    }
                }

                R.id.rate_now -> {
                    mainActivity.exitOnPause = false
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data =
                        Uri.parse("market://details?id=" + mainActivity.packageName)
                    if (intent.resolveActivity(mainActivity.packageManager) != null) {
                        mainActivity.startActivity(intent)
                    }
                }

                R.id.action_faq -> {
                    val faqDialogFragment = FaqDialogFragment()
                    faqDialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.theme0)
                    faqDialogFragment.show(
                        mainActivity.supportFragmentManager,
                        "faqDialog"
                    )
                }

                R.id.action_about -> AboutDialogFragment().show(
                    mainActivity.supportFragmentManager,
                    "aboutDialogFragment"
                )

                R.id.action_disclaimer -> {
                    mainActivity.exitOnPause = false
                    DeviceAdminDisclosureDialogFragment()
                        .show(
                            mainActivity.supportFragmentManager,
                            "deviceAdminDisclosureDialogFragment"
                        )
                }
            }
            // Runs after every id, including ids no branch matches.
            val drawerLayout = mainActivity.findViewById<DrawerLayout>(R.id.drawer_layout)
            drawerLayout.closeDrawers()
            return true
        }
        return false
    }

    /**
     * A launcher-started lock finishes and opens main; any other lock goes to the background.
     * Fingerprint listening is cancelled in both cases, and the !! throws if the manager is null.
     */
    override fun dismissLock() {
        val lockDelegate = target as LockDelegate
        if (lockDelegate.isLauncherIntent()) {
            lockDelegate.finish()
            lockDelegate.goToMain()
        } else {
            lockDelegate.dismissToBackground()
        }
        lockDelegate.fingerprintManager!!.cancelAuthentication()
    }
}
