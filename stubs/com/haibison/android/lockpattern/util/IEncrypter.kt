// Stand-in for android-lockpattern's IEncrypter (com.haibison.android.lockpattern, not served by any
// registry): an app-supplied class that turns a pattern into the stored characters and back.
package com.haibison.android.lockpattern.util

import android.content.Context
import com.haibison.android.lockpattern.widget.LockPatternView

interface IEncrypter {
    /** The pattern as the characters to store. */
    fun encrypt(context: Context, pattern: List<LockPatternView.Cell>): CharArray

    /** The pattern from stored characters. */
    fun decrypt(context: Context, encryptedPattern: CharArray): List<LockPatternView.Cell>
}
