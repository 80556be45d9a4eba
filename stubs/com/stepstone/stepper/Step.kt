// Stand-in for material-stepper's Step (com.stepstone.stepper, not served by any registry): a page of a
// StepperLayout, asked whether it may be left.
package com.stepstone.stepper

interface Step {
    /** Null when the step may be left, else what is wrong. */
    fun verifyStep(): VerificationError?
}
