package helpers

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView

/**
 * Releases a view tree's drawables: each background's callback is cleared so the drawables no
 * longer hold the views, and every view group (except adapter views, which can't) drops its
 * children.
 */
fun View.unbindDrawables() {
    background?.callback = null
    if (this is ViewGroup && this !is AdapterView<*>) {
        for (i in 0 until childCount) {
            getChildAt(i).unbindDrawables()
        }
        removeAllViews()
    }
}
