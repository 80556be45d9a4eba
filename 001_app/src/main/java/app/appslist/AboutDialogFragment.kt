/*
 * Builds and shows the About dialog. onCreate keeps the fragment across activity recreation and
 * picks the dialog style. onCreateDialog inflates the about layout, fills in the version and
 * developer text, and turns web and email addresses into links before returning the dialog.
 */
package app.appslist

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.util.Linkify
import android.view.LayoutInflater
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.talvelor.appslocker.R

class AboutDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // setRetainInstance keeps this same fragment instance when the activity is recreated, and
        // it is set before super.onCreate runs.
        setRetainInstance(true)
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.MyDialog)
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val factory = LayoutInflater.from(activity)
        val about = factory.inflate(R.layout.activity_about, null)
        // The OK button has a null listener, so pressing it only dismisses the dialog.
        val alertDialogBuilder = AlertDialog.Builder(activity).setView(about).setTitle(R.string.About)
            .setPositiveButton(R.string.ok, null)
        val alertDialog = alertDialogBuilder.create()
        val version = about.findViewById<TextView>(R.id.version)
        val developer = about.findViewById<TextView>(R.id.developer)
        val patternTextView = about.findViewById<TextView>(R.id.patternTextView)

        try {
            val versionLabel = getString(R.string.version_no)
            // The version name comes from the package manager's entry for this app. A
            // NameNotFoundException is only printed, which leaves the version field as the layout
            // set it.
            val versionName = activity?.packageManager?.getPackageInfo(activity?.packageName!!, 0)?.versionName
            version.text = String.format("%s %s", versionLabel, versionName)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        developer.text = getText(R.string.developed_by).toString() + "  \nJane Doe\nEmail: jane.doe@mail.example\n android-lockpattern"
        patternTextView.text = ""

        // Linkify scans the text as it stands now, and the pattern field was just emptied.
        Linkify.addLinks(patternTextView, Linkify.WEB_URLS)
        Linkify.addLinks(developer, Linkify.EMAIL_ADDRESSES)
        alertDialog.setInverseBackgroundForced(true)
        alertDialog.show()
        return alertDialog
    }

}
