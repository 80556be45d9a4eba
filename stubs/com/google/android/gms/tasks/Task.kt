// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks, not rebuilt here):
// a Task that is already complete with a result. As with the real Tasks API, success listeners are
// called on the main thread, posted to its looper, never from inside addOnSuccessListener.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

abstract class Task<TResult> {
    abstract val result: TResult

    abstract fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult>
}

/** Builds completed tasks (the part of the real `Tasks` helper the stand-ins use). */
object Tasks {
    @JvmStatic
    fun <TResult> forResult(result: TResult): Task<TResult> = CompletedTask(result)
}

private class CompletedTask<TResult>(override val result: TResult) : Task<TResult>() {
    override fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> {
        Handler(Looper.getMainLooper()).post { listener.onSuccess(result) }
        return this
    }
}
