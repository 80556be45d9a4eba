/*
 * Serves as a lock-pattern listener and as a database writer, with `role` deciding what `target`
 * must hold. The secondary constructor fills `target` with the app DAO only for role 24. The
 * pattern callbacks instead cast `target` to a LockDelegate. Pattern detection launches
 * verification on the main dispatcher and hands the result to a completion handler through a
 * shared BooleanRef.
 */
package app.delegates

import androidx.lifecycle.lifecycleScope
import com.haibison.android.lockpattern.widget.LockPatternView
import com.talvelor.appslocker.R
import com.talvelor.appslocker.activities.lock.LockDelegate
import com.talvelor.appslocker.data.AppsDataBase
import app.db.AppInfoDaoImpl
import app.lock.ui.PatternVerifyCompletion
import app.lock.ui.PatternVerifyCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.model.AppInfo

// Serves several small callback and adapter roles; `role` selects the behaviour and
// `target` holds the object that role works on.
open class RoleDelegate(@JvmField var target: Any?, @JvmField val role: Int) :
        LockPatternView.OnPatternListener {

    constructor(role: Int) : this(null, role) {
        // Only role 24 assigns target here; every other role leaves it null.
        when (role) {
            24 -> {
                val database = AppsDataBase.instance!!
                target = database.appDao()
            }
        }
    }

    suspend fun write(entity: AppInfo) {
        // The cast throws unless target is an AppInfoDaoImpl.
        val appDao = target as AppInfoDaoImpl
        appDao.update(entity)
    }

    override fun onPatternStart() {
        val lockDelegate = target as LockDelegate
        // Cancels any pendingTask still queued on the view, then resets the display mode to
        // Correct and restores the prompt text.
        lockDelegate.patternView!!.removeCallbacks(lockDelegate.pendingTask)
        lockDelegate.patternView!!.setDisplayMode(LockPatternView.DisplayMode.Correct)
        lockDelegate.infoTextView?.setText(R.string.alp_msg_draw_pattern_to_unlock)
    }

    override fun onPatternCleared() {
        val lockDelegate = target as LockDelegate
        lockDelegate.patternView!!.removeCallbacks(lockDelegate.pendingTask)
        lockDelegate.patternView!!.setDisplayMode(LockPatternView.DisplayMode.Correct)
        lockDelegate.infoTextView?.setText(R.string.alp_msg_draw_pattern_to_unlock)
    }

    override fun onPatternDetected(pattern: List<LockPatternView.Cell>?) {
        val lockDelegate = target as LockDelegate
        val checkResult = kotlin.jvm.internal.Ref.BooleanRef()
        // The completion handler runs when the job finishes or is cancelled, and reads the
        // checkResult that the coroutine may have set.
        lockDelegate.lifecycleScope.launch(Dispatchers.Main, block = PatternVerifyCoroutine(lockDelegate, checkResult, pattern, null, 0))
            .invokeOnCompletion(PatternVerifyCompletion(10, checkResult, lockDelegate))
    }

    /**
     * Adding a cell triggers no action.
     */
    override fun onPatternCellAdded(pattern: List<LockPatternView.Cell>?) {
    }
}
