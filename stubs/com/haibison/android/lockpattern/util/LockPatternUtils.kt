// Stand-in for android-lockpattern's LockPatternUtils (com.haibison.android.lockpattern, not served by any
// registry): the pattern <-> string helpers. With no IEncrypter a pattern is stored as patternToSha1.
package com.haibison.android.lockpattern.util

import com.haibison.android.lockpattern.widget.LockPatternView
import java.security.MessageDigest

object LockPatternUtils {

    /** The pattern as one character per cell: '0' + the cell id (0..8), e.g. "0125". Null gives "". */
    @JvmStatic
    fun patternToString(pattern: List<LockPatternView.Cell>?): String {
        if (pattern == null) return ""
        val sb = StringBuilder(pattern.size)
        for (cell in pattern) sb.append(('0' + cell.id))
        return sb.toString()
    }

    /** SHA-1 of patternToString's form, as 40 lowercase hex digits. */
    @JvmStatic
    fun patternToSha1(pattern: List<LockPatternView.Cell>?): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(patternToString(pattern).toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(digest.size * 2)
        for (b in digest) sb.append(String.format("%02x", b.toInt() and 0xff))
        return sb.toString()
    }
}
