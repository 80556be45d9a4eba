/*
 * Builds the first-password stepper's pages: each position gets a new PinEntryFragment, which is
 * handed its own index in its arguments, so one fragment class serves both entry and confirmation.
 */
package app.appslist

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import com.stepstone.stepper.Step
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter

/** The two steps of the first password: 0 enters the PIN, 1 confirms it. */
class PasswordStepAdapter(fm: FragmentManager, context: Context) : AbstractFragmentStepAdapter(fm, context) {

    override fun createStep(position: Int): Step {
        val step = PinEntryFragment()
        val arguments = Bundle()
        arguments.putInt("CURRENT_STEP_POSITION_KEY", position)
        step.arguments = arguments
        return step
    }

    /**
     * The count is fixed at two, so createStep is asked only for positions 0 and 1.
     */
    override fun getCount(): Int = 2
}
