// Stand-in for android-lockpattern's LockPatternUtils (com.haibison.android.lockpattern, not served by any
// registry): the pattern <-> string helpers. With no IEncrypter a pattern is stored as patternToSha1.
package com.haibison.android.lockpattern.util

import com.haibison.android.lockpattern.widget.LockPatternView
import java.security.MessageDigest
import java.util.ArrayList

object LockPatternUtils {

    /** The pattern as one character per cell: '0' + the cell id (0..8), e.g. "0125". Null gives "". */
    @JvmStatic
    fun patternToString(pattern: List<LockPatternView.Cell>?): String {
        if (pattern == null) return ""
        val sb = StringBuilder(pattern.size)
        for (cell in pattern) sb.append(('0' + cell.id))
        return sb.toString()
    }

    /** The pattern from patternToString's form. Null gives an empty list. */
    @JvmStatic
    fun stringToPattern(string: String?): List<LockPatternView.Cell> {
        val result = ArrayList<LockPatternView.Cell>()
        if (string == null) return result
        for (ch in string) result.add(LockPatternView.Cell.of(ch - '0'))
        return result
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
