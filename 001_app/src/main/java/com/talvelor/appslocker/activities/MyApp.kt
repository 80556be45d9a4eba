/*
 * Sets up the process-wide services when the app process starts, and tracks which activity is in
 * front. onCreate runs in a fixed order: it registers the activity callbacks, starts Mobile Ads,
 * and attaches a process lifecycle observer. It then points AppUtils at the settings preferences,
 * builds the Room database and the Picasso singleton, seeds the first-run preferences, starts
 * LockService, applies the saved theme and schedules a periodic refresh worker. The activity
 * callbacks read appOpenAdManager, which onCreate assigns before any activity can start.
 */
package com.talvelor.appslocker.activities

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import app.ads.AppOpenAdManager
import app.analytics.AnalyticsLogger
import adapter.AppIconRequestHandler
import com.talvelor.appslocker.service.LockService
import app.startup.AdsInitListener
import app.startup.AppLifecycleObserver
import app.status.AppStatus
import app.util.AppUtils
import com.google.android.gms.ads.MobileAds
import com.talvelor.appslocker.data.AppsDataBase
import com.squareup.picasso.Picasso
import androidx.multidex.MultiDex
import androidx.room.Room
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.talvelor.appslocker.service.LockRefreshWorker
import java.util.concurrent.TimeUnit

open class MyApp : MultiDexApplication(), Application.ActivityLifecycleCallbacks {
    /**
     * Holds the last started activity. It is updated only while no app-open ad is showing, so it
     * keeps pointing at the activity beneath the ad.
     */
    var currentActivity: Activity? = null
    lateinit var appOpenAdManager: AppOpenAdManager
    val appLifecycleObserver = AppLifecycleObserver(this, 0)

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(this)

        MobileAds.initialize(this, AdsInitListener(0));
        // create the AppOpenAdManager
        appOpenAdManager = AppOpenAdManager()

        // The observer receives the whole process's foreground and background transitions, not
        // those of a single activity.
        ProcessLifecycleOwner.get().lifecycle.addObserver(appLifecycleObserver)
        // Kept in the companion object, so other code can read it without holding the Application
        // instance.
        appReady = AppStatus.isReady(this)
        // This must come before every AppUtils.getPreference and putPreference call below, because
        // the first-run flags and the theme lookup all read from these preferences.
        AppUtils.sharedPreferences = getSharedPreferences("com.talvelor.appslocker.settings", MODE_PRIVATE)

        // build the database singleton once
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops a second build if another thread got there first.
        if (AppsDataBase.instance == null) {
            synchronized(AppsDataBase::class.java) {
                if (AppsDataBase.instance == null) {
                    val databaseBuilder =
                        Room.databaseBuilder(applicationContext, AppsDataBase::class.java, "appsDatabaseOne")
                    // When the schema version changes and no migration is supplied, Room drops and
                    // recreates the tables, so the stored data is lost instead of the app
                    // crashing.
                    databaseBuilder.fallbackToDestructiveMigration()
                    databaseBuilder.allowMainThreadQueries()
                    AppsDataBase.instance = databaseBuilder.build()
                }
            }
        }

        val builder = Picasso.Builder(applicationContext)
        builder.addRequestHandler(AppIconRequestHandler(applicationContext))
        // Picasso accepts a singleton only once per process and throws if one is already set. This
        // line therefore relies on onCreate running once per process.
        Picasso.setSingletonInstance(builder.build())



        // Loads the class eagerly and ignores any failure.
        try {
            Class.forName("android.os.AsyncTask")
        } catch (e: Throwable) {
        }
        // The flag defaults to true, so this block runs only until it writes false. It seeds the
        // default answer, and if short exit was off it turns it on with a period of 0L.
        if (AppUtils.getPreference(true, "com.talvelor.appslocker.FIRST_TIME_1_32") as Boolean) {
            AppUtils.putPreference(false, "com.talvelor.appslocker.FIRST_TIME_1_32")
            AppUtils.putPreference("Open Sesame", "com.talvelor.appslocker.DEFAULT_ANSWERDEFAULT_ANSWER")
            val enabledShortPinLockMode: Boolean =
                AppUtils.getPreference(false, "com.talvelor.appslocker.SHORT_EXIT_ENABLED") as Boolean
            if (!enabledShortPinLockMode) {
                AppUtils.putPreference(true, "com.talvelor.appslocker.SHORT_EXIT_ENABLED")
                AppUtils.putPreference(
                    0L, "com.talvelor.appslocker.SHORT_EXIT_PERIODE"
                )
            }
        }

        // A second one-time flag. It asks for the app list to be refreshed once and then clears
        // itself.
        if (AppUtils.getPreference(true, "com.talvelor.appslocker.FIRST_TIME_KOTLIN") as Boolean) {
            AppUtils.putPreference(false, "com.talvelor.appslocker.FIRST_TIME_KOTLIN")
            AppUtils.putPreference(true, "com.talvelor.appslocker.SHOULD_REFRESH_APPS")
        }

        // The service is started only after the first-run preferences above have been written.
        LockService.start(applicationContext)

        // For example, a stored id of 3 gives the style name "theme_3", which is looked up by name
        // among this package's styles. With no stored id, the lookup uses "theme_0".
        val themeId = (AppUtils.getPreference(0, "com.talvelor.appslocker.SELECTED_THEME_ID") as Int)
        val styleName = "theme_" + themeId
        val resId = resources.getIdentifier(styleName, "style", packageName)
        setTheme(resId)

        try {
            // Every launch enqueues a new request, so cancelling by tag first keeps at most one of
            // these periodic jobs scheduled.
            WorkManager.getInstance(applicationContext).cancelAllWorkByTag("lock_service_refresh")
            // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
            val requestBuilder = PeriodicWorkRequest.Builder(LockRefreshWorker::class.java, 15, TimeUnit.MINUTES)
            requestBuilder.addTag("lock_service_refresh")
            val request = requestBuilder.build()
            WorkManager.getInstance(applicationContext).enqueue(request)
        } catch (e: Exception) {
            // The logger is created on first use. The event is named after the exception message,
            // with an empty name when the message is null.
            if (AnalyticsLogger.instance == null) AnalyticsLogger.instance = AnalyticsLogger(this)
            val logger = AnalyticsLogger.instance
            val message = e.message
            val bundle = Bundle()
            bundle.putString("item_id", "MAIN CRASH")
            bundle.putString("item_name", message)
            logger!!.firebaseAnalytics.logEvent(message ?: "", bundle)
        }


    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // This runs after super.attachBaseContext, so the secondary dex files are loaded before
        // onCreate uses any class in them.
        MultiDex.install(this);
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        if (!appOpenAdManager.isShowingAd) {
            currentActivity = activity
        }
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {

    }

    companion object {
        var appReady = false
    }
}
