/*
 * Base for runtime exceptions that carry the fragment they concern along with a message.
 */
package app.lorrarex

import androidx.fragment.app.Fragment

abstract class LorraRex(
    val fragment: Fragment,
    message: String?
) : RuntimeException(message)
