package com.talvelor.appslocker.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.app.usage.UsageStatsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.measurement.BackgroundTask
import app.model.AppLockChangedEvent
import app.monitor.AppLockMonitor
import com.talvelor.appslocker.R
import com.talvelor.appslocker.activities.lock.LockDelegate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Foreground service that watches the foreground app: its loop is BackgroundTask case 5, which
 * polls the usage stats every 250 ms and hands a locked package to [lockManager].
 */
class LockService : Service() {

    /** Set once the receivers are unregistered in onDestroy; ends the loop. */
    @Volatile
    var receiversUnregistered = false

    @Volatile
    var lockManager: AppLockMonitor? = null

    lateinit var usageStatsManager: UsageStatsManager

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * An unlocked package is recorded as both last running and last locked, so the loop does not
     * lock it again while it stays in front; a settings change reloads the locked list and mode.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val manager = lockManager ?: return
            when (intent.action) {
                ACTION_PASSED_TEST -> {
                    val packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME) ?: return
                    synchronized(manager) {
                        manager.unlockPackage(packageName)
                    }
                }
                ACTION_SETTINGS_CHANGED -> manager.loadSettings()
                ACTION_STOP_LOCK_SERVICE -> stopSelf()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        usageStatsManager = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        lockManager = AppLockMonitor(this)
        startForeground(NOTIFICATION_ID, buildNotification())

        val filter = IntentFilter(ACTION_PASSED_TEST)
        filter.addAction(ACTION_SETTINGS_CHANGED)
        filter.addAction(ACTION_STOP_LOCK_SERVICE)
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        EventBus.getDefault().register(this)

        scope.launch { BackgroundTask(this@LockService, null, 5).invoke(this) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** A lock toggled in the apps list reloads the locked list. */
    @Subscribe
    fun onAppLockChanged(event: AppLockChangedEvent) {
        lockManager?.loadSettings()
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        EventBus.getDefault().unregister(this)
        receiversUnregistered = true
        scope.cancel()
        super.onDestroy()
    }

    private fun buildNotification(): android.app.Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.lock_service_channel), NotificationManager.IMPORTANCE_LOW)
        )
        val openIntent = Intent(this, LockDelegate::class.java)
        openIntent.action = Intent.ACTION_MAIN
        val contentIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE)
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.lock_service_running))
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val NOTIFICATION_ID = 1001
        const val CHANNEL_ID = "lock_service"

        /** Sent by a lock screen when its package was unlocked. */
        const val ACTION_PASSED_TEST = "com.talvelor.appslocker.applicationpassedtest"
        const val EXTRA_PACKAGE_NAME = "com.talvelor.appslocker.extra.package.name"
        const val ACTION_SETTINGS_CHANGED = "com.talvelor.appslocker.settings_changed"

        /** Sent by the accessibility service when it starts: it watches instead of this service. */
        const val ACTION_STOP_LOCK_SERVICE = "com.code.appsLocker.STOP_LOCK_SERVICE"

        /** Starts the service in the foreground; a running service only gets onStartCommand. */
        @JvmStatic
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, LockService::class.java))
        }
    }
}
