package app.appslist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.talvelor.appslocker.R

/** The frequently asked questions, shown from the drawer (its style is set by the caller). */
class FaqDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.faq_dialog, container, false)
        dialog?.setTitle(R.string.faq)
        view.findViewById<Button>(R.id.faq_close_button).setOnClickListener { dismiss() }
        return view
    }
}
