package app.lock.ui

import app.util.AppUtils
import com.talvelor.appslocker.activities.lock.LockScreenPatternService
import com.haibison.android.lockpattern.util.LockPatternUtils
import com.haibison.android.lockpattern.widget.LockPatternView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

/**
 * Checks a drawn pattern against the saved one and leaves the answer in [checkResult]; the
 * completion handler attached to the job (PatternVerifyCompletion) acts on it.
 * mode 0: the lock screen (LockDelegate), whose saved pattern is the locking_pattern preference,
 * stored as LockPatternUtils.patternToSha1. mode 1: the pattern overlay, LockScreenPatternService,
 * which holds its saved pattern itself (the same form, from its start intent).
 * [continuation] is unused: launch runs this object as its block (a CoroutineScope.() -> Unit).
 */
class PatternVerifyCoroutine(
    @JvmField val target: Any?,
    @JvmField val checkResult: Ref.BooleanRef,
    @JvmField val pattern: List<LockPatternView.Cell>?,
    continuation: Continuation<*>?,
    @JvmField val mode: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (mode) {
            0 -> {
                val savedPattern = AppUtils.getPreference("", "com.talvelor.appslocker.locking_pattern") as String
                // Hashing is kept off the main thread, as the pattern library does its checks.
                checkResult.element = withContext(Dispatchers.Default) {
                    savedPattern == LockPatternUtils.patternToSha1(pattern)
                }
            }
            1 -> {
                val savedPattern = (target as LockScreenPatternService).savedPattern
                checkResult.element = withContext(Dispatchers.Default) {
                    savedPattern != null && String(savedPattern) == LockPatternUtils.patternToSha1(pattern)
                }
            }
        }
    }
}
