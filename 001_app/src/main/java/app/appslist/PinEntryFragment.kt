/*
 * A stepper step that collects a numeric PIN from an on-screen keypad, drawing one dot per digit
 * into passwordLayout while enteredDigits holds the digits in the same order. Its step position,
 * taken from the arguments or from saved state, decides its role. At position 0 it checks the
 * length, hands the PIN to SetFirstPasswordActivity and advances. At position 1 it compares the
 * new entry with that PIN and, on a match, saves its hash and opens MainActivity. The OK handling
 * casts the host to SetFirstPasswordActivity, so the fragment must be hosted there.
 */
package app.appslist

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.password.PasswordUtils
import app.util.AppUtils
import app.lock.widget.PinDotView
import com.stepstone.stepper.Step
import com.stepstone.stepper.VerificationError
import com.talvelor.appslocker.R
import com.talvelor.appslocker.activities.MainActivity
import com.talvelor.appslocker.activities.fragments.SetFirstPasswordActivity

class PinEntryFragment : Fragment(), View.OnClickListener, Step {
    /**
     * Must stay the same length as passwordLayout's children; addDigit appends to both, and the
     * clear button removes the last entry from both together.
     */
    private val enteredDigits = ArrayList<Int>()
    private var stepPosition: Int = 0
    private lateinit var passwordLayout: ViewGroup
    private lateinit var hintView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins so the position survives recreation. On first creation requireArguments
        // throws if no arguments were set, and a missing key reads as 0.
        stepPosition =
            savedInstanceState?.getInt("CURRENT_STEP_POSITION_KEY") ?: requireArguments().getInt(
                "CURRENT_STEP_POSITION_KEY"
            )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_pass, container, false)
        passwordLayout = view.findViewById<View>(R.id.password_layout) as ViewGroup
        hintView = view.findViewById<View>(R.id.hint) as TextView
        // The fragment can outlive its view, and the old dots go away with the old view, so the
        // digit list is reset here to match the empty layout.
        enteredDigits.clear()
        val b1 = view.findViewById<View>(R.id.but1) as Button
        val b2 = view.findViewById<View>(R.id.but2) as Button
        val b3 = view.findViewById<View>(R.id.but3) as Button
        val b4 = view.findViewById<View>(R.id.but4) as Button
        val b5 = view.findViewById<View>(R.id.but5) as Button
        val b6 = view.findViewById<View>(R.id.but6) as Button
        val b7 = view.findViewById<View>(R.id.but7) as Button
        val b8 = view.findViewById<View>(R.id.but8) as Button
        val b9 = view.findViewById<View>(R.id.but9) as Button
        val bZero = view.findViewById<View>(R.id.buttonZero) as Button
        val right = view.findViewById<View>(R.id.ok)
        val clear = view.findViewById<View>(R.id.clear)
        b1.setOnClickListener(this)
        b2.setOnClickListener(this)
        b3.setOnClickListener(this)
        b4.setOnClickListener(this)
        b5.setOnClickListener(this)
        b6.setOnClickListener(this)
        b7.setOnClickListener(this)
        b8.setOnClickListener(this)
        b9.setOnClickListener(this)
        bZero.setOnClickListener(this)
        right.setOnClickListener(this)
        clear.setOnClickListener(this)
        // Any other position leaves the hint text as the layout defines it.
        when (stepPosition) {
            0 -> hintView.setText(R.string.create_first_pass)
            1 -> hintView.setText(R.string.confirm_pass)
        }
        return view
    }

    private fun addDigit(digit: Int) {
        // Each digit adds one square dot and records the digit twice, as the dot's tag and in
        // enteredDigits.
        val partialCodeView = PinDotView(context)
        val context = requireContext()
        // 8dp is converted to pixels for the current screen: at a density of 2.0 this gives 16, so
        // each dot is 16×16 px with 16 px margins on the left and right.
        val margins =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, context.resources.displayMetrics)
                .toInt()
        val params = LinearLayout.LayoutParams(margins, margins)
        params.setMargins(margins, 0, margins, 0)
        partialCodeView.layoutParams = params
        partialCodeView.tag = digit
        passwordLayout.addView(partialCodeView)
        enteredDigits.add(digit)
    }

    /**
     * Joins the digits in entry order, for example [0, 4, 0, 2] gives "0402"; leading zeros
     * survive because each digit is appended as text, not parsed as a number.
     */
    private val enteredPassword: String
        get() {
            val builder = StringBuilder()
            for (digit in enteredDigits) {
                builder.append(digit)
            }
            return builder.toString()
        }

    /**
     * Plays the same shake animation on the dots and on the hint; the entered digits are left as
     * they are.
     */
    private fun shakeError() {
        passwordLayout.startAnimation(
            AnimationUtils.loadAnimation(
                activity,
                R.anim.shake_error
            )
        )
        hintView.startAnimation(
            AnimationUtils.loadAnimation(
                activity,
                R.anim.shake_error
            )
        )
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.but1 -> addDigit(1)
            R.id.but2 -> addDigit(2)
            R.id.but3 -> addDigit(3)
            R.id.but4 -> addDigit(4)
            R.id.but5 -> addDigit(5)
            R.id.but6 -> addDigit(6)
            R.id.but7 -> addDigit(7)
            R.id.but8 -> addDigit(8)
            R.id.but9 -> addDigit(9)
            R.id.buttonZero -> addDigit(0)
            R.id.ok -> when (stepPosition) {
                // The length counts digits, so four taps is the minimum; three digits gets the
                // toast and the shake instead.
                0 -> if (enteredPassword.length >= 4) {
                    // After the stepper has been moved on, the entered PIN is kept on the
                    // activity, where the confirm step at position 1 reads it back.
                    val stepperLayout = (activity as SetFirstPasswordActivity?)!!.stepperLayout
                    // Move the stepper on from the current step
                    val position = stepperLayout.currentStepPosition
                    if (position == 1) {
                        val adapter = stepperLayout.adapter as PasswordStepAdapter
                        // Tag under which the pager keeps the fragment of this step
                        val tag = "android:switcher:2131296642:" + stepperLayout.currentStepPosition.toLong()
                        if (stepperLayout.verifyCurrentStep(adapter.fragmentManager.findFragmentByTag(tag) as PinEntryFragment?)) {
                            stepperLayout.currentStepPosition = stepperLayout.currentStepPosition
                        } else {
                            stepperLayout.currentStepPosition = stepperLayout.currentStepPosition
                        }
                    } else {
                        stepperLayout.proceed()
                    }
                    (activity as SetFirstPasswordActivity?)!!.password = enteredPassword
                } else {
                    Toast.makeText(context, R.string.enter_valid_pass, Toast.LENGTH_LONG).show()
                    shakeError()
                }

                1 -> if (enteredPassword.length >= 4) {
                    // Compares the PIN that step 0 left on the activity with the digits entered in
                    // this step.
                    if (PasswordUtils.matches(
                            (activity as SetFirstPasswordActivity?)!!.password,
                            enteredPassword
                        )
                    ) {
                        val confirmedPassword = enteredPassword
                        // The hash is written under the same preference key that the
                        // change-password dialog uses, so whichever runs last sets the stored
                        // password.
                        AppUtils.putPreference(PasswordUtils.hash(confirmedPassword), "com.talvelor.appslocker.password")
                        (activity as SetFirstPasswordActivity?)!!.password = confirmedPassword
                        (activity as SetFirstPasswordActivity?)!!.overridePendingTransition(0, 0)
                        (activity as SetFirstPasswordActivity?)!!.finish()
                        // The setup activity is already finishing, with its transition animation
                        // turned off by overridePendingTransition(0, 0), when MainActivity is
                        // started with ACTION_MAIN.
                        val intent = Intent(
                            (activity as SetFirstPasswordActivity?)!!.applicationContext,
                            MainActivity::class.java
                        )
                        intent.action = Intent.ACTION_MAIN
                        (activity as SetFirstPasswordActivity?)!!.startActivity(intent)
                    } else {
                        Toast.makeText(context, R.string.pass_not_identical, Toast.LENGTH_LONG)
                            .show()
                        shakeError()
                    }
                } else {
                    Toast.makeText(context, R.string.enter_valid_pass, Toast.LENGTH_LONG).show()
                    shakeError()
                }
            }

            // The guard makes clear do nothing on an empty entry; without it, removeAt(-1) on the
            // empty list would throw.
            R.id.clear -> if (passwordLayout.childCount > 0) {
                passwordLayout.removeViewAt(passwordLayout.childCount - 1)
                enteredDigits.removeAt(enteredDigits.size - 1)
            }
        }
    }

    // The digits are checked when OK is pressed, so the stepper may always leave this step.
    override fun verifyStep(): VerificationError? = null

    /**
     * Saves the step position under the key that onCreate checks first. The digits are not saved,
     * and onCreateView clears them in any case.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("CURRENT_STEP_POSITION_KEY", stepPosition)
    }
}
