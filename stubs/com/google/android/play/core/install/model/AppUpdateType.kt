// Stand-in for Play in-app updates (com.google.android.play:app-update, not linked here): the update
// types, with the library's values.
package com.google.android.play.core.install.model

object AppUpdateType {
    const val FLEXIBLE = 0
    const val IMMEDIATE = 1
}
