package base

import androidx.appcompat.app.AppCompatActivity

/** The app's AppCompat activity base: the main screen colours its status bar through it. */
open class BaseActivity : AppCompatActivity() {

    /** Paints the status bar in [color] (the selected theme's dark colour). */
    fun applyStatusBarColor(color: Int) {
        window.statusBarColor = color
    }
}
