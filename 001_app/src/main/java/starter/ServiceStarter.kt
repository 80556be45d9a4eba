package starter

import android.content.Context
import com.talvelor.appslocker.service.LockService

/** Starts the lock service; another name for LockService.start. */
object ServiceStarter {

    @JvmStatic
    fun start(context: Context) {
        LockService.start(context)
    }
}
