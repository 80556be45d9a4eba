/*
 * Runs one of several deferred actions through a single Runnable: kind picks the action, and
 * target and arg carry its inputs as untyped values. run casts target and arg to the types that
 * kind expects, so a mismatched pair throws ClassCastException only when the Runnable runs. Kinds
 * 8 and 9 do the same work, running a task and then advancing a TaskQueue, but read the queue from
 * opposite slots. Any kind not handled explicitly, including negative values, cancels work by its
 * UUID string.
 */
package worker

import android.app.job.JobParameters
import android.content.Context
import android.graphics.Typeface
import androidx.fragment.app.i0_2
import cancel.CancelHelper
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.firebase.crashlytics.internal.metadata.UserMetadata
import com.google.firebase.perf.config.DeviceCacheManager
import com.google.firebase.perf.metrics.AppStartTrace
import com.google.firebase.perf.v1.TraceMetric
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.`RemoteConfigKt$configUpdates$1$registration$1`
import constraint.ConstraintCallback
import device.WakeController
import font.FontCallback
import model.WorkId
import queue.TaskQueue
import request.PendingRequest
import request.RequestRunnable
import scheduler.TokenStopper
import signal.WakeRequest
import tracker.StateTracker
import updates.UpdateSink
import work.CompletionListener
import work.ExecutionTracker
import work.WorkHost
import work.WorkToken
import java.util.UUID

class SwitchRunnable(val kind: Int, val target: Any?, val arg: Any?) : Runnable {
    override fun run() {
        when (kind) {
            // Passing false to jobFinished tells the job scheduler not to reschedule the job.
            0 -> (target as JobInfoSchedulerService).jobFinished(arg as JobParameters, false)
            1 -> {
                val fragmentManager = target as i0_2
                val fragmentContainer = arg as PendingRequest
                // The request and the manager are wrapped in a RequestRunnable before being passed
                // to h_3.a.
                fragmentManager.h_3.a(RequestRunnable(fragmentContainer, fragmentManager))
            }
            2 -> UserMetadata.b(target as UserMetadata, arg as List<*>)
            3 -> DeviceCacheManager.a(target as DeviceCacheManager, arg as Context)
            4 -> AppStartTrace.a(target as AppStartTrace, arg as TraceMetric.Builder)
            5 -> `RemoteConfigKt$configUpdates$1$registration$1`.a(target as UpdateSink, arg as ConfigUpdate)
            6 -> {
                val tracker = target as ExecutionTracker
                val workId = arg as WorkId
                // The listeners are walked while holding tracker.lock, so other code that locks
                // the same object cannot run at the same time; each listener is told the work
                // completed with false.
                synchronized(tracker.lock) {
                    val listeners = tracker.listeners
                    val size = listeners.size
                    var index = 0
                    while (index < size) {
                        val listener = listeners[index]
                        index++
                        (listener as CompletionListener).onCompleted(workId, false)
                    }
                }
            }
            7 -> (target as TokenStopper).controller.stopWork(arg as WorkToken, 3)
            8 -> {
                val taskQueue = target as TaskQueue
                val task = arg as Runnable
                // The finally block makes the queue schedule its next task even if this task
                // throws, and the exception still propagates.
                try {
                    task.run()
                } finally {
                    taskQueue.scheduleNext()
                }
            }
            9 -> {
                val task = target as Runnable
                val taskQueue = arg as TaskQueue
                try {
                    task.run()
                } finally {
                    taskQueue.scheduleNext()
                }
            }
            10 -> (target as FontCallback).callApplyFontInfo(arg as Typeface?)
            11 -> (target as WakeController).doWakeDevice(arg as WakeRequest)
            12 -> {
                val listeners = target as List<ConstraintCallback>
                val stateTracker = arg as StateTracker
                // currentState is read again for each callback, not once for all of them.
                for (listener in listeners) listener.notify(stateTracker.currentState)
            }
            else -> CancelHelper.cancelById(target as WorkHost, (arg as UUID).toString())
        }
    }
}
