// Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks, not rebuilt here):
// the success listener of a Task, as the Play in-app update stand-in returns it.
package com.google.android.gms.tasks

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}
