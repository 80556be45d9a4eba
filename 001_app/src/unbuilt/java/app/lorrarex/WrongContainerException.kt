package app.lorrarex

import android.view.ViewGroup
import androidx.fragment.app.Fragment

// kind 1: the container is not a FragmentContainerView; any other kind: added through a <fragment> tag
class WrongContainerException(
    fragment: Fragment,
    val container: ViewGroup?,
    kind: Int
) : LorraRex(
    fragment,
    if (kind == 1)
        "Attempting to add fragment $fragment to container $container which is not a FragmentContainerView"
    else
        "Attempting to use <fragment> tag to add fragment $fragment to container $container"
)
