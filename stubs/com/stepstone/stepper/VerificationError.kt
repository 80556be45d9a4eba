// Stand-in for material-stepper's VerificationError (com.stepstone.stepper, not served by any registry).
package com.stepstone.stepper

class VerificationError(val errorMessage: String)
