package com.talvelor.appslocker.service

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * The periodic work MyApp enqueues under the tag lock_service_refresh: brings the lock service
 * back if the system stopped it.
 */
class LockRefreshWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        LockService.start(applicationContext)
        return Result.success()
    }
}
