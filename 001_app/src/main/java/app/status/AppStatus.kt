package app.status

import android.content.Context

/** Whether the app is ready to ask for a rating: a store installed it, so there is a store page to rate. */
object AppStatus {
    @JvmStatic
    fun isReady(context: Context): Boolean =
        context.packageManager.getInstallerPackageName(context.packageName) != null
}
