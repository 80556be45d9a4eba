/*
 * Implements the measurement manager by starting each operation as an async block on a new
 * Dispatchers.Default scope and handing the Deferred to PatternHasher.toFuture. The caller gets a
 * FutureResult at once while the work runs in the background. Each task object receives this
 * instance as its receiver, along with the call's arguments.
 */
package app.measurement

import android.net.Uri
import android.view.InputEvent
import future.FutureResult
import hashing.PatternHasher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import measurementapi.DeletionRequest
import measurementapi.WebRegistrationRequest
import measurementapi.WebSourceRegistrationRequest
import measurementapi.WebTriggerRegistrationRequest
import registration.Registrar

class MeasurementManagerImpl(val registrar: Registrar) : MeasurementManager() {

override fun getStatus(): FutureResult<*> {
    // Each call creates its own scope, so these jobs are not tied to any lifecycle and run until
    // they finish or fail.
    return PatternHasher.toFuture(
        CoroutineScope(Dispatchers.Default).async(
            block = BackgroundTask(this, null, 0)
        )
    )
}

override fun registerSource(
    attributionSource: Uri, event: InputEvent?
): FutureResult<*> {
    // The InputEvent is passed to the task unchanged, and null is accepted.
    return PatternHasher.toFuture(
        CoroutineScope(Dispatchers.Default).async(
            block = RegisterSourceTask(this, attributionSource, event, null, 0)
        )
    )
}

override fun registerTrigger(trigger: Uri): FutureResult<*> {
    return PatternHasher.toFuture(
        CoroutineScope(Dispatchers.Default).async(
            block = RegisterTriggerTask(this, trigger, null, 0)
        )
    )
}

fun deleteRegistrations(deletionRequest: DeletionRequest): FutureResult<*> {
    throw NullPointerException()
}

fun registerWebSource(
    request: WebSourceRegistrationRequest
): FutureResult<*> {
    throw NullPointerException()
}

fun registerWebTrigger(
    request: WebTriggerRegistrationRequest
): FutureResult<*> {
    throw NullPointerException()
}

fun registerWebRequest(
    request: WebRegistrationRequest
): FutureResult<*> {
    throw NullPointerException()
}
}
