/*
 * Hosts the app's main screen: a themed toolbar, a two-tab ViewPager and a navigation drawer,
 * along with permission checks and a rating prompt. onCreate applies the stored theme colors and
 * style before inflating the layout, starts the lock service when its stored status is on, and
 * wires tabs, pager and drawer. It then requests update info and runs the launch-count logic that
 * may show RateDialog. Each onResume and each LockStateEvent runs checkPermissions, which shows
 * LockInfoDialogFragment or a PermissionDialogFragment listing what is missing. The activity
 * finishes itself in onPause unless a PermissionEvent arrived since the last onResume, so
 * exitOnPause is the state these paths share.
 */
package com.talvelor.appslocker.activities

import adapters.MainPagerAdapter
import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationManagerCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import base.BaseActivity
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.talvelor.appslocker.R
import com.talvelor.appslocker.service.LockService
import dialogs.LockInfoDialogFragment
import app.appslist.PermissionDialogFragment
import app.delegate.ProxyDispatcher
import events.LockStateEvent
import events.PermissionEvent
import helpers.unbindDrawables
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import rating.RateDialog
import starter.ServiceStarter
import update.UpdateChecker
import utils.AccessibilityManagerService

/**
 * Listens to its own tab and drawer selections, and is registered on the default EventBus from
 * onCreate until onDestroy.
 */
class MainActivity : BaseActivity(), TabLayout.OnTabSelectedListener, NavigationView.OnNavigationItemSelectedListener {
    private val overlayRequestCode = 1111
    private lateinit var viewPager: ViewPager
    private lateinit var toolbar: Toolbar
    /**
     * Colors of the selected theme, read in onCreate and used as the two stops of the drawer
     * header gradient; both are 0 until then.
     */
    private var themeColor: Int = 0
    private var themeColorDark: Int = 0

    companion object {
        private const val DEFAULT_TAB_INDEX = 0
    }
    /**
     * Replaced with a new instance on every checkPermissions call, so it only ever refers to the
     * latest check's dialog.
     */
    var permissionsDialog: PermissionDialogFragment? = null // Member variable


    /**
     * Checks for required permissions (usage access, overlay and notifications).
     * Triggers the custom dialog if any permissions are missing, and dismisses it if all are granted.
     */
    fun checkPermissions() {

        //  Check if API is Tiramisu (33) or higher before attempting the permission call
        val sdkInt = Build.VERSION.SDK_INT

        // 1. Dismiss existing dialog to prevent duplicates before re-checking
        permissionsDialog?.let { if (it.isVisible) it.dismiss() }

        // 2. Create a fresh dialog
        permissionsDialog = PermissionDialogFragment()
        val dialog = permissionsDialog!!

        var isUsageAccessMissing = false
        var isDrawOverlayMissing = false
        var isNotificationMissing = false

        // While the accessibility service runs, usage access and overlay are not checked and both
        // stay false, so only notifications can make the permission dialog appear.
        if (AccessibilityManagerService.isAccessibilityServiceRunning(applicationContext)) {
            // Shown once; a check while it is still up adds no second one.
            if (supportFragmentManager.findFragmentByTag(LockInfoDialogFragment::class.java.name) == null) {
                val lockInfoDialog = LockInfoDialogFragment()
                lockInfoDialog.show(
                    supportFragmentManager,
                    LockInfoDialogFragment::class.java.name
                )
            }
        } else {
            isUsageAccessMissing = !AccessibilityManagerService.isUsageAccessGranted(applicationContext)
            isDrawOverlayMissing = !Settings.canDrawOverlays(this)

        }


        // Below API 33, notifications are never counted as missing and this method does not start
        // the service; onCreate still starts it.
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU)  {
                NotificationManagerCompat.from(this).areNotificationsEnabled().let {
                    if (!it) {
                        isNotificationMissing = true
                    } else {
                        // The lock service status preference defaults to true, so the service
                        // starts here unless that flag was stored as false.
                        if (AccessibilityManagerService.getPreference(true, "com.code.appsLocker.LOCK_SERVICE_STATUS")) {
                            applicationContext.startForegroundService(Intent(applicationContext, LockService::class.java))
                            ServiceStarter.start(applicationContext)
                        }
                    }
                }
        }
            // 3. Trigger Custom Dialog logic
            // Trigger Custom Dialog If ANY permission is missing
            if (isUsageAccessMissing || isDrawOverlayMissing ||  isNotificationMissing) {
                dialog.usageAccessRequired = isUsageAccessMissing
                dialog.drawOverRequired = isDrawOverlayMissing
                dialog.notificationsRequired = isNotificationMissing
                dialog.show(supportFragmentManager, "PermissionsDialog")
            }
            // Dismiss dialog if it is currently visible but ALL permissions are now granted
            else {
                if (dialog.isVisible) {
                    dialog.dismiss()
                }



        }

    }

    /*** Tab states - needed for ViewPager*/

    override fun onTabReselected(tab: TabLayout.Tab) {}

    override fun onTabUnselected(tab: TabLayout.Tab) {}

    /**
     * Tab taps move the pager; the reverse direction, where swipes move the selected tab, comes
     * from the TabLayoutOnPageChangeListener added in onCreate.
     */
    override fun onTabSelected(tab: TabLayout.Tab) {
        viewPager.currentItem = tab.position
    }

    /*** [onActivityResult] For the return callback from intent action [ACTION_MANAGE_OVERLAY_PERMISSION].*/
    @SuppressLint("NewApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 1000 is handled; the toast reports whether overlay permission is now
        // held, read fresh from Settings rather than from resultCode.
        if (requestCode == 1000) {
                if (!Settings.canDrawOverlays(this)) {
                    // ACTION_MANAGE_OVERLAY_PERMISSION Permission Intent permission denied
                    Toast.makeText(this, "Overlay permission denied", Toast.LENGTH_LONG).show()
                } else {
                    // Permission granted
                    Toast.makeText(this, "Overlay permission granted", Toast.LENGTH_LONG).show()
                }

        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge with transparent scrims is enabled before super.onCreate; the layout then
        // pads itself by the system bar insets below.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(
                lightScrim = Color.TRANSPARENT,
                darkScrim = Color.TRANSPARENT,
            ),
        )
        super.onCreate(savedInstanceState)
        // Registered here and unregistered in onDestroy, so the two @Subscribe handlers run only
        // while this activity exists.
        EventBus.getDefault().register(this)
        // Back finishes the activity directly, whatever is open on screen.
        val onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finish()
            }
        }

        onBackPressedDispatcher.addCallback(
            this,
            onBackPressedCallback
        )

        // Load the selected theme from the preferences and apply it
        val themeId = AccessibilityManagerService.getPreference(0, "com.talvelor.appslocker.SELECTED_THEME_ID")

        // Resource names are built from the stored theme id, which defaults to 0: id 3 looks up
        // colors theme_color_3 and theme_color_3_dark and style theme3_no_title.
        themeColor = resources.getColor(
            resources.getIdentifier(
                "theme_color_" + themeId,
                "color",
                packageName
            )
        )
        themeColorDark = resources.getColor(
            resources.getIdentifier(
                "theme_color_" + themeId + "_dark",
                "color",
                packageName
            )
        )
        val id = resources.getIdentifier("theme" + themeId + "_no_title", "style", packageName)
        // The theme is set before setContentView so the inflated views take its attributes.
        setTheme(id)
        applyStatusBarColor(themeColorDark)



        setContentView(R.layout.activity_main)
        val coordinatorLayout = findViewById<ViewGroup>(R.id.coordinatorLayout)
        // Because content draws behind the system bars, the coordinator is padded by their insets;
        // the insets are returned rather than consumed, so children still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout) { view, insets ->
            val screenInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(screenInsets.left, screenInsets.top, screenInsets.right, screenInsets.bottom)
            insets
        }
        toolbar = findViewById<Toolbar>(R.id.main_activity_toolbar)
        toolbar.setTitleTextColor(Color.WHITE)
        delegate.setSupportActionBar(toolbar)
        // Same service start as in checkPermissions, but this one runs on every API level.
        if (AccessibilityManagerService.getPreference(true, "com.code.appsLocker.LOCK_SERVICE_STATUS")) {
            applicationContext.startForegroundService(Intent(applicationContext, LockService::class.java))
            ServiceStarter.start(applicationContext)
        }

        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)

        // The stored tab color falls back to the dark color of the selected theme
        val  tabColor =  AccessibilityManagerService.getPreference(
            resources.getColor(
                resources.getIdentifier(
                    "theme_color_" + AccessibilityManagerService.getPreference(0, "com.talvelor.appslocker.SELECTED_THEME_ID") + "_dark",
                    "color",
                    packageName
                )
            ),
            "com.talvelor.appslocker.SELECTED_THEME_COLOR"
        )
        tabLayout.setBackgroundColor(tabColor)
        tabLayout.addTab(tabLayout.newTab().setText(R.string.app_name).setIcon(R.drawable.ic_home_white))

        tabLayout
            .addTab(tabLayout.newTab().setText(R.string.settings).setIcon(R.drawable.ic_settings))

        viewPager = findViewById(R.id.pager)
        // The adapter receives the tab count, 2 here, so pages and tabs line up by index.
        val adapter = MainPagerAdapter(
            supportFragmentManager, tabLayout.tabCount
        )
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(this)

        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle = ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer.addDrawerListener(toggle)
        // syncState after adding the listener makes the toolbar icon match the drawer's current
        // open or closed state.
        toggle.syncState()
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)


        val headerLayout = navigationView.getHeaderView(0)

        // Top-to-bottom gradient from the theme color to its dark variant, with square corners.
        val gradientDrawable =
            GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(themeColor, themeColorDark)
            )
        gradientDrawable.cornerRadius = 0f
        headerLayout.background = gradientDrawable

        val appUpdateManager  = AppUpdateManagerFactory.create(this)

        // The update info request is asynchronous; UpdateChecker receives the result only on
        // success, and no failure listener is attached.
        appUpdateManager.appUpdateInfo.addOnSuccessListener(UpdateChecker(appUpdateManager,this))

        // Until MyApp.appReady is true, the rate item is hidden and all rating bookkeeping below
        // is skipped, including the launch count.
        if (!MyApp.appReady) {
            navigationView.menu.findItem(R.id.rate_now).isVisible = false
            return
        }

        val prefs: SharedPreferences =
            getSharedPreferences(packageName + ".appirater", MODE_PRIVATE)

        val testMode = resources.getBoolean(R.bool.appirator_test_mode)

        val hasRated = prefs.getBoolean("rateclicked", false)
        val declinedBefore = prefs.getBoolean("dontshow", false)

        // Don't show dialog if the user already rated, or declined it outside of testing mode
        if (!testMode && declinedBefore || hasRated) {
            return
        }

        val editor = prefs.edit()

        // If testing mode is enabled, show dialog right away
        if (testMode) {
            RateDialog.show(this)
            return
        }

        // Compare the saved version code with the current version code. If it is empty or different, this is a new version so reset the launch_count and  event_count variable to track
        var launchCount = prefs.getLong("launch_count", 0)
        var eventCount = prefs.getLong("event_count", 0)
        var dateFirstLaunch = prefs.getLong("date_firstlaunch", 0)
        var dateReminderPressed = prefs.getLong("date_reminder_pressed", 0)

        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val versionCode = packageInfo.versionCode
            // On first run the stored code is 0, so any real version counts as new and both
            // counters restart.
            val lastVersionCode = prefs.getInt("versioncode", 0)
            // If the version number recorded in settings does not match the current version then we have a new version of the app
            if (versionCode != lastVersionCode) {
                //restart counts
                eventCount = 0
                // launchCount is written below after the increment, so the first launch of a new
                // version stores 1.
                launchCount = 0
                editor.putLong("event_count", eventCount)
            }

            // And update the version number
            editor.putInt("versioncode", versionCode)
        } catch (ignored: Exception) {
        }

        // Increment launch counter
        launchCount += 1
        editor.putLong("launch_count", launchCount)

        // Get date of first launch
        if (dateFirstLaunch == 0L) {
            dateFirstLaunch = System.currentTimeMillis()
            editor.putLong("date_firstlaunch", dateFirstLaunch)
        }

        // Check if the app should be rated
        if (launchCount >= resources.getInteger(R.integer.appirator_launches_until_prompt)
        ) {
            // Days are converted with toLong before multiplying by 86,400,000 ms per day; in Int
            // math, 30 days would give 2,592,000,000 and overflow.
            if (System.currentTimeMillis() >= dateFirstLaunch + (
                        resources.getInteger(R.integer.appirator_days_until_prompt).toLong() * 86400 * 1000)
                || eventCount >= resources.getInteger(R.integer.appirator_events_until_prompt)
            ) {
                // Check if there is a reminder request
                if (dateReminderPressed == 0L) RateDialog.show(this)
                else if (System.currentTimeMillis() >= dateReminderPressed + (
                        resources.getInteger(R.integer.appirator_days_before_reminding).toLong()
                                * 86400 * 1000)
                ) RateDialog.show(this)
            }
        }

        // Writes the counter, version and first-launch changes asynchronously; the early returns
        // above leave nothing pending in the editor.
        editor.apply()



    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the EventBus subscriber, then releases drawables under the content root; any
        // exception there is printed so destruction still completes.
        EventBus.getDefault().unregister(this)
        try {
            val root: View = window.decorView.findViewById(android.R.id.content)
            root.unbindDrawables()
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * True by default and reset by every onResume; only a PermissionEvent clears it, which keeps
     * the activity alive through the next onPause.
     */
    var exitOnPause = true
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: PermissionEvent) {
        this.exitOnPause = false
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen any other way finishes the activity instead of keeping it in the back
        // stack.
        if (exitOnPause) finish()

    }

    override fun onResume() {
        super.onResume()
        exitOnPause = true

        try {
            // Runs on every resume, so returning from another screen re-evaluates permissions; any
            // exception is only printed.
            checkPermissions()
        }catch (e: Exception){
            println(e)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LockStateEvent) { checkPermissions() }

    /** The drawer's items: privacy policy, rate, FAQ, about and disclaimer (ProxyDispatcher). */
    override fun onNavigationItemSelected(item: MenuItem) = ProxyDispatcher(this, 0).onNavigationItemSelected(item)

}
