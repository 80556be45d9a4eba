/*
 * Lock screen activity that picks an unlock method in onCreate and then checks the user's input.
 * Preferences decide the method: a PIN keypad (also forced by the OPEN_TEXT_LOCK extra),
 * fingerprint when the mode is "2" and the hardware exists, and otherwise a themed pattern screen.
 * On the keypad, onClick feeds addDigit, which keeps a row of dot views and the enteredDigits list
 * in step, and OK checks the joined digits against the saved password. After the layout is set,
 * onCreate binds the shared views, may start LockService, sends the user to first-password setup
 * when no password is stored, and counts opens for the app-open ad.
 */
package com.talvelor.appslocker.activities.lock

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.ads.InitializationListener
import app.biometric.JsonFingerprintWriter
import app.delegate.ProxyDispatcher
import app.delegate.LayoutListener
import app.delegates.RoleDelegate
import app.display.ZipUtils
import app.lock.ui.LockBaseActivity
import app.lock.ui.MenuClickListener
import app.lock.ui.init
import app.lock.widget.PinDotView
import app.password.PasswordUtils
import app.service.ServiceHelper
import app.util.AppUtils
import com.google.android.gms.ads.MobileAds
import com.haibison.android.lockpattern.util.IEncrypter
import com.haibison.android.lockpattern.util.InvalidEncrypterException
import com.haibison.android.lockpattern.widget.LockPatternView
import com.talvelor.appslocker.R
import com.talvelor.appslocker.activities.MyApp
import com.talvelor.appslocker.activities.fragments.SetFirstPasswordActivity
import com.talvelor.appslocker.service.LockService
import events.LockStateEvent
import locale.Registrar
import org.greenrobot.eventbus.EventBus
import worker.PendingTask
import java.util.ArrayList

/**
 * The activity handles keypad taps itself; each digit, clear and OK button is routed to onClick by
 * its view id.
 */
class LockDelegate : LockBaseActivity(), View.OnClickListener {



    val pendingTask=  PendingTask(this,17)
    /**
     * Set only by initFingerprint, so it stays null on keypad and pattern screens.
     */
    var fingerprintManager: JsonFingerprintWriter? = null


    /**
     * Passed to the pattern view with setOnPatternListener in the pattern branch of onCreate.
     */
    val patternListener =RoleDelegate(this,22)


    /**
     * Starts null; the pattern branch reads its text before it is looked up again, so on a fresh
     * instance nothing is carried over.
     */
    var infoTextView: TextView? = null


    /**
     * Pattern lock view. This is one of the most important components of this
     * screen. Sure you know what it is.
     */
    var patternView: LockPatternView? = null


    /**
     * Sets to `true` to make it not visible while drawing.
     * By default this is `false` which means the pattern is visible
     * while drawing.
     */
    var stealthMode: Boolean = false

    /**
     * Must run after the fingerprint layout is set, because it looks up that layout's image and
     * status views. When no fingerprint is available the writer is still created but nothing is
     * bound and authentication is not started.
     */
    fun initFingerprint() {
        fingerprintManager = JsonFingerprintWriter(null)


        if (fingerprintManager!!.isFingerprintAvailable(applicationContext) ) {


            val fingerprintImageView = findViewById<ImageView>(R.id.fingerPrintImageView)
            val fingerprintStatusView = findViewById<TextView>(R.id.fingerPrintStatusTextView)


            fingerprintManager!!.fingerprintImageView = fingerprintImageView
            fingerprintManager!!.fingerprintStatusView = fingerprintStatusView



            // Results of the authentication are delivered to this dispatcher, which is created
            // with this activity.
            fingerprintManager!!.callback = ProxyDispatcher(this, 25)

            fingerprintManager!!.startAuthentication(applicationContext)

        }
    }

    /**
     * Both are set only where onCreate inflates activity_lock_screen. Each dot in passwordLayout
     * matches one entry in enteredDigits at the same position, so addDigit and the clear button
     * always change both together.
     */
    var passwordLayout: ViewGroup? = null
    var enteredDigits: ArrayList<Int>? = null



    /**
     * Locking_mode falls back to "-1" when unset, so a fresh install gets the keypad. For example,
     * mode "2" with OPEN_TEXT_LOCK=true still returns true, and mode "1" without the extra returns
     * false.
     */
    fun shouldShowKeypad(): Boolean {
        val lockingMode = AppUtils.getPreference("-1", "com.talvelor.appslocker.Locking_mode") as String
        val openTextLock = intent.hasExtra("OPEN_TEXT_LOCK") && intent.getBooleanExtra("OPEN_TEXT_LOCK", false)
        return lockingMode == "-1" || lockingMode == "0" || openTextLock
    }

    /**
     * The comparison ignores case, and a null action counts as not a launcher start.
     */
    fun isLauncherIntent(): Boolean {
        return intent.action != null && intent.action.equals(Intent.ACTION_MAIN, ignoreCase = true)
    }

    /**
     * Each dot is 8dp square with 8dp margins left and right; on a display with density 2.0 that
     * is 16px, so a dot takes 48px of row width. The digit is also stored in the dot's tag.
     */
    fun addDigit(digit: Int) {
        val child = PinDotView(this)
        val numPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, applicationContext.resources.displayMetrics).toInt()
        val params = LinearLayout.LayoutParams(numPixels, numPixels)
        params.setMargins(numPixels, 0, numPixels, 0)
        child.layoutParams = params
        child.tag = digit
        passwordLayout!!.addView(child)
        enteredDigits!!.add(digit)
    }

    /**
     * Joins the digits with no separator, so [1, 0, 4] gives "104" and an empty list gives "".
     */
    fun digitsAsString(): String {
        val sb = StringBuilder()
        for (digit in enteredDigits!!) {
            sb.append(digit)
        }
        return sb.toString()
    }

    /**
     * Instead of returning to the locked app, this opens the home screen and posts
     * LockStateEvent("0") on the default EventBus. It then finishes with no exit animation.
     */
    override fun onBackPressed() {
        val startMain = Intent()
        startMain.action = Intent.ACTION_MAIN
        startMain.addCategory(Intent.CATEGORY_HOME)
        startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(startMain)
        EventBus.getDefault().post(LockStateEvent("0"))
        finish()
        overridePendingTransition(0, 0)
        super.onBackPressed()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.but1 -> addDigit(1)
            R.id.but2 -> addDigit(2)
            R.id.but3 -> addDigit(3)
            R.id.but4 -> addDigit(4)
            R.id.but5 -> addDigit(5)
            R.id.but6 -> addDigit(6)
            R.id.but7 -> addDigit(7)
            R.id.but8 -> addDigit(8)
            R.id.but9 -> addDigit(9)
            R.id.buttonZero -> addDigit(0)


            // Removes the last dot and the last digit together; on an empty row the tap does
            // nothing.
            R.id.clear -> if (passwordLayout!!.childCount != 0) {
                passwordLayout!!.removeViewAt(passwordLayout!!.childCount - 1)
                enteredDigits!!.removeAt(enteredDigits!!.size - 1)
            }


            R.id.ok -> {

                // The entered string may be empty when OK is tapped before any digit.
                val enteredPass = digitsAsString()
                 // Checked against the stored hash; with no stored password the saved value is "-1". A
                 // wrong entry shakes the row and drops every dot and digit, so the next attempt
                 // starts empty.
                 val savedPass = AppUtils.getPreference("-1", "com.talvelor.appslocker.password") as String
                // Accepts only the saved password.
                if (!PasswordUtils.verify(enteredPass, savedPass)) {
                    Toast.makeText(applicationContext, R.string.wrong_password, Toast.LENGTH_LONG).show()
                    passwordLayout!!.startAnimation(AnimationUtils.loadAnimation(applicationContext, R.anim.shake_error))
                    passwordLayout!!.removeAllViews()
                    passwordLayout!!.invalidate()
                    enteredDigits!!.clear()
                } else {

                    // The ACTION_MAIN check matches isLauncherIntent.
                    val action = intent.action
                    // A launcher start continues to goToMain; any other start, such as one for a
                    // locked app, calls dismissToBackground.
                    if (action != null && action.equals(Intent.ACTION_MAIN, ignoreCase = true)) {
                        goToMain()
                    } else {
                        dismissToBackground()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The action bar is set up here only for starts with no intent action.
        if (intent.action == null && supportActionBar != null) {
            supportActionBar!!.init()
        }


        // The keypad path needs no theme or fingerprint setup; it only prepares the dot row and an
        // empty digit list.
        if (shouldShowKeypad()) {
            setContentView(R.layout.activity_lock_screen)
            passwordLayout = findViewById(R.id.password_layout)
            enteredDigits = ArrayList()
        } else {


            // Any mode other than "2" (for example "1") falls through to the pattern screen below.
            when (AppUtils.getPreference("-1", "com.talvelor.appslocker.Locking_mode") as String) {
                "2" -> {
                    // This local writer is used only to test availability; initFingerprint creates
                    // the one that runs authentication. If there is no fingerprint, the keypad is
                    // shown but Locking_mode stays "2".
                    val fingerprintManager = JsonFingerprintWriter(null)
                    if (fingerprintManager.isFingerprintAvailable(applicationContext)) {
                        setContentView(R.layout.activity_lock_finger)
                        val layout = findViewById<View>(R.id.fingerPrintLayout)
                        layout.setOnClickListener(MenuClickListener(this, 0))

                        initFingerprint()
                    } else {
                        setContentView(R.layout.activity_lock_screen)
                        passwordLayout = findViewById(R.id.password_layout)
                        enteredDigits = ArrayList()
                    }
                }

                else -> {



                    // When locking_pattern is unset or "0", Locking_mode is rewritten to "0". From
                    // then on shouldShowKeypad picks the keypad directly and this branch is
                    // skipped.
                    if (AppUtils.getPreference("0", "com.talvelor.appslocker.locking_pattern") == "0")
                    {
                        AppUtils.putPreference("0","com.talvelor.appslocker.Locking_mode")
                        setContentView(R.layout.activity_lock_screen)
                        passwordLayout = findViewById(R.id.password_layout)
                        enteredDigits = ArrayList()
                        window.setBackgroundDrawable(null)
                    }
                    else{

                        // The theme must be applied before setContentView further down so the
                        // pattern layout inflates with it. The id defaults to NONE (0); an id
                        // outside 0..15 matches no case and keeps the current theme and status bar
                        // colour.
                        val savedPref: Int = AppUtils.getPreference(NONE, "com.talvelor.appslocker.SELECTED_THEME_ID") as Int
                        when (savedPref) {
                            0 -> {
                                setTheme(R.style.lock_pattern_theme)
                                applyStatusBarColor(
                                    resources.getColor(R.color.theme_color_0))
                            }

                            1 -> {
                                setTheme(R.style.theme1_pattern)
                                applyStatusBarColor(
                                    resources.getColor(R.color.theme_color_1_dark))

                            }

                            2 -> {
                                setTheme(R.style.theme2_pattern)
                                applyStatusBarColor(
                                    resources.getColor(R.color.theme_color_2_dark))
                            }

                            3 -> {
                                setTheme(R.style.theme3_pattern)
                                applyStatusBarColor(
                                    resources.getColor(R.color.theme_color_3_dark))
                            }

                            4 -> {
                                setTheme(R.style.theme4_pattern)
                                applyStatusBarColor(
                                    resources.getColor(R.color.theme_color_4_dark))
                            }

                            5 -> {
                                setTheme(R.style.theme5_pattern)
                                applyStatusBarColor(
                                    resources.getColor(R.color.theme_color_5_dark))
                            }

                            6 -> {
                                setTheme(R.style.theme6_pattern)
                                applyStatusBarColor(
                                    resources.getColor(R.color.theme_color_6_dark))

                            }

                            7 -> {
                                setTheme(R.style.theme7_pattern)
                                applyStatusBarColor(
                                    resources.getColor(R.color.theme_color_7_dark))

                            }

                            8 -> {
                                setTheme(R.style.theme8_pattern)
                                applyStatusBarColor(
                                    resources.getColor(R.color.theme_color_8_dark))

                            }

                            9 -> {
                                setTheme(R.style.theme9_pattern)
                                applyStatusBarColor(
                                    resources.getColor(R.color.theme_color_9_dark))


                            }

                            10 -> {
                                setTheme(R.style.theme10_pattern)
                                applyStatusBarColor(
                                    resources.getColor(R.color.theme_color_10_dark))

                            }

                            11 -> {
                                setTheme(R.style.theme11_pattern)
                                applyStatusBarColor(
                                    resources.getColor(R.color.theme_color_11_dark))

                            }

                            12 -> {
                                setTheme(R.style.theme12_pattern)
                                applyStatusBarColor(
                                    resources.getColor(R.color.theme_color_12_dark))

                            }

                            13 -> {
                                setTheme(R.style.theme13_pattern)
                                applyStatusBarColor(
                                    resources.getColor(R.color.theme_color_13_dark))
                            }

                            14 -> {
                                setTheme(R.style.theme14_pattern)
                                applyStatusBarColor(
                                    resources.getColor(R.color.theme_color_14_dark))
                            }

                            15 -> {
                                setTheme(R.style.theme15_pattern)
                                applyStatusBarColor(
                                    resources.getColor(R.color.theme_color_15_dark))
                            }
                        }





                        // This activity's own manifest meta-data is read. If the lookup fails, the
                        // error is printed and aMetadata stays null, so the key below comes from
                        // AppUtils.getLockPatternKey.
                        var aMetadata: Bundle? = null
                        try {
                            aMetadata = packageManager.getActivityInfo(this.componentName, PackageManager.GET_META_DATA).metaData

                        } catch (e: PackageManager.NameNotFoundException) {
                            e.printStackTrace()
                        }


                        // The visibility preference defaults to true, so stealth mode is off and
                        // the drawn pattern is visible unless the user turned it off.
                        stealthMode = !(AppUtils.getPreference(true, "com.talvelor.appslocker.LOCK_PATTERN_VISIBILITY") as Boolean)


                        // An "encrypterClass" entry in the meta-data wins. Otherwise the value
                        // comes from AppUtils.getLockPatternKey, and a null result skips the class
                        // loading below.
                        val encrypterClass: CharArray? = (if (aMetadata != null && aMetadata.containsKey("encrypterClass")) aMetadata.getString("encrypterClass")?.toCharArray() else AppUtils.getLockPatternKey(this));


                        encrypterClass.let { it ->
                            if (it != null) {
                                val clazz: Class<*>
                                // The class is loaded with the app's class loader and not
                                // initialised, then instantiated and cast to IEncrypter. Any
                                // Throwable (missing class, no public no-arg constructor, wrong
                                // type) is rethrown as InvalidEncrypterException, which ends onCreate.
                                try {
                                    // Load class definition.
                                    clazz = Class.forName(String(it),
                                        false /* do not initialize */,
                                        classLoader /* use app's own class loader */)

                                    val encrypter = clazz.newInstance() as IEncrypter
                                } catch (e: Throwable) {
                                    throw InvalidEncrypterException(e)
                                }

                            }
                        }



                        // Text, display mode and pattern are read from the old views before
                        // setContentView replaces them, so they can be put back on the new ones.
                        val infoText = infoTextView?.getText()
                        val displayMode = patternView?.getDisplayMode()
                        val pattern = patternView?.getPattern()

                        setContentView(R.layout.lock_pattern_activity_applock)

                        ZipUtils.applyWindowStyle(window)

                        infoTextView = findViewById(R.id.alp_42447968_textview_info)
                        patternView = findViewById(R.id.alp_42447968_view_lock_pattern)
                        // Large and xlarge screens get a fixed square pattern view from the
                        // dimension resource; other sizes keep the layout's own size.
                        val screenSize = resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
                        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                            val size = resources.getDimensionPixelSize(R.dimen.alp_42447968_lockpatternview_size)
                            val lp = patternView?.getLayoutParams()
                            if (lp != null) {
                                lp.width = size
                                lp.height = size
                            }
                            patternView?.setLayoutParams(lp)
                        }

                        patternView?.setTactileFeedbackEnabled(false)
                        // The stealth setting is applied before the listener is attached, so a
                        // drawing that starts right away already uses it.
                        patternView?.setInStealthMode(stealthMode)
                        patternView?.setOnPatternListener(
                            patternListener)

                        // A pattern is put back only when both the mode and the pattern were
                        // captured; otherwise the view starts empty.
                        if (pattern != null && displayMode != null)
                            patternView?.setPattern(displayMode, pattern)

                        // If the old info text was null or empty, the default "draw pattern to
                        // unlock" prompt is shown.
                        if (TextUtils.isEmpty(infoText))
                            infoTextView?.setText(R.string.alp_msg_draw_pattern_to_unlock)
                        else
                            infoTextView?.setText(infoText)



                        // USE_SYSTEM_WALLPAPER defaults to true; only when it is off is the locked
                        // app's title turned white.
                        if (!(AppUtils.getPreference(true, "com.talvelor.appslocker.USE_SYSTEM_WALLPAPER") as Boolean)) {
                            val appTitle = this.findViewById<View>(R.id.locked_app_title) as TextView
                            appTitle.setTextColor(Color.WHITE)
                        }

                    }
                }
            }

        }


        setTitle(R.string.app_name)

        setupActionBar()
        setupViews()

        // These shared fields are filled from whichever layout was inflated above, so every unlock
        // mode reaches them through the same names.
        root = findViewById(R.id.relativeLayout2)
        adContainer = findViewById<FrameLayout>(R.id.appTopMainAdsContainer)
        adDecorContainer = findViewById(R.id.adDecorContainer)
        bannerView = findViewById(R.id.adShimmer)
        bottomView = findViewById(R.id.adReservedSpacer)
        titleView = findViewById(R.id.title)
        passwordDotsView = findViewById(R.id.password_layout)
        keypadView = findViewById(R.id.include)

        lockPatternView = findViewById(R.id.alp_42447968_view_lock_pattern)

        // Starts the Google Mobile Ads SDK; the completion goes to InitializationListener(1).
        MobileAds.initialize(this, InitializationListener(1))

        root.viewTreeObserver.addOnGlobalLayoutListener(LayoutListener(this,6))


        // The service is started only for launcher starts, and only while LOCK_SERVICE_STATUS is
        // on (default true). ServiceHelper.ensureRunning is then called with the application
        // context.
        if (isLauncherIntent()) {
            val appContext = applicationContext
            val bService = AppUtils.getPreference(true, "com.code.appsLocker.LOCK_SERVICE_STATUS") as Boolean
            if (bService) {
                val serviceIntent = Intent(appContext, LockService::class.java)
                appContext.startForegroundService(serviceIntent)
                ServiceHelper.ensureRunning(appContext)

            }
        }


        // A language is applied only when SELECTED_LANG holds a value other than -1.
        if ((AppUtils.getPreference(-1, "com.talvelor.appslocker.SELECTED_LANG") as Int) != -1)
            Registrar.applyLanguage(applicationContext)
            // When no password is stored (the value is "0"), this screen finishes and
            // SetFirstPasswordActivity opens with the same action and is kept out of recents.
            // finish() does not return early, so the rest of onCreate still runs.
            if (AppUtils.getPreference("0",
                    "com.talvelor.appslocker.password") == "0") {
                finish()
                val setPassIntent = Intent(this, SetFirstPasswordActivity::class.java)
                setPassIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                setPassIntent.action = intent.action
                startActivity(setPassIntent)
            }
        // The counter goes up on every onCreate, and the ad shows only once it is above 1. For
        // example, reads of 0 and 1 show nothing and store 1 and 2, and the third open reads 2 and
        // shows the ad.
        val appOpenCount = AppUtils.getPreference(NONE, "AppOpenedAfterNewAdOpenCount") as Int
        if (appOpenCount > 1) {

            (application as MyApp).appOpenAdManager.show(this,  InitializationListener(0))

        }
        AppUtils.putPreference(appOpenCount+1,"AppOpenedAfterNewAdOpenCount")
        trackOpen()

        val moreSettingsButton =findViewById<ImageButton>(R.id.menu_button)
        moreSettingsButton.setOnClickListener(
            MenuClickListener(this, 1))


    }


    companion object {

        /**
         * Default passed to integer preference reads, such as the theme id and the ad-open
         * counter.
         */
        const val NONE = 0
    }


}
