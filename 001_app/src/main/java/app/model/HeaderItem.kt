package app.model

import androidx.annotation.StringRes

/** A section header row of the apps list: its title and text colour. */
class HeaderItem(@StringRes val title: Int, val color: Int)
