package app.service

import android.content.Context
import com.talvelor.appslocker.service.LockService

/** Keeps the lock service running; another name for LockService.start (a running service only gets a new start). */
object ServiceHelper {

    @JvmStatic
    fun ensureRunning(context: Context) {
        LockService.start(context)
    }
}
