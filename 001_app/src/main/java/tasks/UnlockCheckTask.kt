package tasks

import com.haibison.android.lockpattern.util.LockPatternUtils
import com.haibison.android.lockpattern.widget.LockPatternView
import com.talvelor.appslocker.activities.lock.LockScreenPatternService
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

/**
 * Coroutine body of the pattern overlay's check (mode 1): sets [result] to whether [pattern]
 * matches the pattern the service was started with (LockPatternUtils.patternToSha1 form).
 * PatternCheckCompletion mode 11 acts on the result.
 */
class UnlockCheckTask(
    val target: Any,
    val result: Ref.BooleanRef,
    val pattern: List<LockPatternView.Cell>?,
    continuation: Continuation<*>?,
    val mode: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val service = target as LockScreenPatternService
        val saved = service.savedPattern
        result.element = saved != null && String(saved) == LockPatternUtils.patternToSha1(pattern)
    }
}
