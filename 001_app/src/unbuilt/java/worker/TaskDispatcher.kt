/*
 * Gathers several callback interfaces into one class, with kind choosing the branch in methods
 * that have more than one and owner and arg holding the captured inputs. apply does database work
 * on an EventStore: kind 2 purges events that have reached the attempt limit, and other kinds load
 * a batch of events across priorities and attach their metadata. execute either deletes events by
 * id or records invalid-payload drop counts. attachCompleter, onCancel and onComplete ignore kind,
 * and then routes kinds 4, 5 and the rest to static helpers.
 */
package worker

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import androidx.concurrent.futures.l_2
import androidx.concurrent.futures.m_2
import cancellation.CancelListener
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler
import com.google.firebase.remoteconfig.internal.ConfigRealtimeHttpClient
import com.talvelor.appslocker.activities.MainActivity
import common.Placeholder
import eventdata.EventContext
import future.CancelFlagListener
import future.CompleterTask
import future.InlineExecutor
import guard.GuardedBlock
import launch.DialogLauncher
import level.EventPriority
import metrics.DropReason
import operation.OperationHandle
import persistence.EventStore
import persistence.MetadataEntry
import persistence.PersistedEvent
import persistence.StoreFunction
import producer.ValueProducer
import update.PendingIntentResult
import update.ResultReceiverTask
import java.util.Date
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class TaskDispatcher(val kind: Int, val owner: Any?, val arg: Any?) : GuardedBlock, StoreFunction, Continuation<Any?, Any?>, m_2, OnCompleteListener<Any?>, CancelListener {
    override fun apply(input: Any): Any? {
        return when (kind) {
            2 -> {
                val store = owner as EventStore
                val cleanSql = arg as String
                val db = input as SQLiteDatabase
                // The caller's cleanup statement runs before the retry purge below.
                db.compileStatement(cleanSql).execute()
                // Drops are counted per transport before the delete, and both statements use
                // num_attempts >= 16, so the recorded totals match the rows removed.
                db.rawQuery(
                    "SELECT COUNT(*), transport_name FROM events WHERE num_attempts >= 16 GROUP BY transport_name",
                    null
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        val count = cursor.getInt(0)
                        val transport = cursor.getString(1)
                        store.recordDropped(count.toLong(), DropReason.MAX_RETRIES_REACHED, transport)
                    }
                }
                db.compileStatement("DELETE FROM events WHERE num_attempts >= 16").execute()
                null
            }
            else -> {
                val store = owner as EventStore
                val request = arg as EventContext
                val db = input as SQLiteDatabase
                val limits = store.config
                // Events of the requested priority are loaded first, up to loadBatchSize.
                val list = store.loadEvents(db, request, limits.loadBatchSize)
                // The remaining space is then filled from the other priorities in enum order. For
                // example, with a batch size of 100 and 60 events loaded, the next priority is
                // asked for 40, and the loop stops once the batch reaches 100.
                for (priority in EventPriority.values()) {
                    if (priority == request.priority) continue
                    val remaining = limits.loadBatchSize - list.size
                    if (remaining <= 0) break
                    list.addAll(store.loadEvents(db, request.withPriority(priority), remaining))
                }
                val groupedMetadata = HashMap<Long, MutableSet<MetadataEntry>>()
                // Builds a comma-separated id list, so ids 3 and 7 become event_id IN (3,7).
                val where = StringBuilder("event_id IN (")
                for (i in 0 until list.size) {
                    where.append((list[i] as PersistedEvent).id)
                    if (i < list.size - 1) where.append(',')
                }
                where.append(')')
                db.query("event_metadata", arrayOf("event_id", "name", "value"), where.toString(), null, null, null, null).use { cursor ->
                    while (cursor.moveToNext()) {
                        val eventId = cursor.getLong(0)
                        // Metadata rows are grouped into one set per event id, and the set for an
                        // id is created on its first row.
                        var set = groupedMetadata[eventId]
                        if (set == null) {
                            set = HashSet()
                            groupedMetadata[eventId] = set
                        }
                        set.add(MetadataEntry(cursor.getString(1), cursor.getString(2)))
                    }
                }
                // Events with no metadata are left unchanged; the others are replaced in place
                // with a copy whose payload has every grouped entry added.
                val iterator = list.listIterator()
                while (iterator.hasNext()) {
                    val event = iterator.next() as PersistedEvent
                    if (!groupedMetadata.containsKey(event.id)) continue
                    val builder = event.payload.toBuilder()
                    val set = groupedMetadata[event.id] as MutableSet<MetadataEntry>
                    for (item in set) {
                        builder.addMetadata(item.name, item.value)
                    }
                    iterator.set(PersistedEvent(event.id, event.context, builder.build()))
                }
                list
            }
        }
    }

    /**
     * The same AtomicBoolean goes to both CancelFlagListener and CompleterTask, so they share one
     * cancellation flag. The listener is attached only when completer.c is not null, and it runs
     * inline. asyncTask is then handed to the executor, and Placeholder.INSTANCE is returned.
     */
    override fun attachCompleter(completer: l_2): Any? {
        val executor = owner as Executor
        val asyncTask = arg as ValueProducer
        val cancelled = AtomicBoolean(false)
        val futureCompanion = CancelFlagListener(cancelled, 1)
        val listenerFuture = completer.c
        if (listenerFuture != null) {
            listenerFuture.addListener(futureCompanion, InlineExecutor.INSTANCE)
        }
        executor.execute(CompleterTask(cancelled, completer, asyncTask, 1))
        return Placeholder.INSTANCE
    }

    override fun execute(): Any? {
        when (kind) {
            0 -> {
                val privacyTask = owner as EventUploader
                val removedSet = arg as Iterable<Long>
                val store = privacyTask.eventStore as EventStore
                val iterator = removedSet.iterator()
                // The delete runs only when at least one id is given.
                if (iterator.hasNext()) {
                    val inClause = EventStore.toInClause(removedSet)
                    store.getDatabase().compileStatement("DELETE FROM events WHERE _id in $inClause").execute()
                }
                return null
            }
            else -> {
                val owner = owner as EventUploader
                val targetMap = arg as HashMap<String, Int>
                // Each key's count is recorded as a drop with reason INVALID_PAYLOD.
                for ((key, value) in targetMap) {
                    (owner.healthRecorder as EventStore).recordDropped((value as Int).toLong(), DropReason.INVALID_PAYLOD, key)
                }
                return null
            }
        }
    }

    override fun onCancel() {
        val helper = owner as OperationHandle
        val target = arg as androidx.fragment.app.d_2
        // The operation handle is cancelled before target runs.
        helper.cancel()
        target.run()
    }

    override fun onComplete(task: Task<Any?>) {
        val manager = owner as DialogLauncher
        val activity = arg as MainActivity
        // Only a successful task with an unhandled result starts PlayCoreDialogWrapperActivity.
        // That intent carries the confirmation intent, the decor view's system UI visibility and a
        // ResultReceiverTask tied to the launcher's handler and a new TaskCompletionSource; a
        // failed task does nothing.
        if (task.isSuccessful) {
            val result = task.getResult() as PendingIntentResult
            if (!result.handled) {
                val intent = Intent(activity, PlayCoreDialogWrapperActivity::class.java)
                intent.putExtra("confirmation_intent", result.intent)
                intent.putExtra("window_flags", activity.getWindow().getDecorView().getWindowSystemUiVisibility())
                val taskCompletionSource = TaskCompletionSource<Int>()
                intent.putExtra("result_receiver", ResultReceiverTask(manager.handler as Handler, taskCompletionSource))
                activity.startActivity(intent)
                taskCompletionSource.getTask()
            } else {
                Tasks.forResult(null)
                return
            }
        }
    }

    /**
     * Kind 4 passes a Date to ConfigFetchHandler.c, kind 5 passes a map to ConfigFetchHandler.d,
     * and every other kind calls ConfigRealtimeHttpClient.a.
     */
    override fun then(task: Task<Any?>): Any? {
        return when (kind) {
            4 -> ConfigFetchHandler.c(owner as ConfigFetchHandler, arg as Date, task)
            5 -> ConfigFetchHandler.d(owner as ConfigFetchHandler, arg as HashMap<*, *>, task)
            else -> ConfigRealtimeHttpClient.a(owner as ConfigRealtimeHttpClient, arg as Task<*>, task)
        }
    }
}
