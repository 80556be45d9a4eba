/*
 * Service that shows a fingerprint prompt as an overlay above a locked app. onStartCommand records
 * the locked package from the intent, shows the overlay and starts authentication;
 * setupOverlayView must already have bound the image and status views, because they are lateinit.
 * A tap on the fingerprint area cancels authentication and hands the same package to
 * LockScreenService for PIN entry. A configuration change or dismissLock also cancels
 * authentication.
 */
package com.talvelor.appslocker.activities.lock

import android.app.Service
import android.content.Intent
import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.biometric.AuthCallback
import app.biometric.JsonFingerprintWriter
import app.lock.ui.OverlayService
import com.talvelor.appslocker.R
import worker.PendingTask

class LockFingerprintService : OverlayService(), AuthCallback {



    var fingerprintManager: JsonFingerprintWriter? = null

    lateinit var fingerPrintImageView: ImageView
    lateinit var fingerPrintStatusTextView: TextView

    /**
     * Only set to true, in onConfigurationChanged.
     */
    var configurationChanged = false

    override fun onCreate() {
        super.onCreate()
        fingerprintManager = JsonFingerprintWriter(null)

    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A sticky restart can deliver a null intent; then no overlay is shown and no
        // authentication starts.
        if (null != intent) {
            // Package name of the locked application
            super.lockedPackage = intent.getStringExtra("com.talvelor.appslocker.activities.locked package name")
            super.showOverlay()

            startFingerprintAuth()
        }


        // START_STICKY asks the system to recreate the service if it is killed.
        return Service.START_STICKY
    }




    override fun onAuthError() {
        Log.w("","")
    }


    override fun onConfigurationChanged(newConfig: Configuration) {

        // Cancel any running fingerprint authentication.
        fingerprintManager?.cancelAuthentication()

        configurationChanged = true

        super.onConfigurationChanged(newConfig)


    }


    /**
     * The root view is inflated and its child views looked up before super.setupOverlayView()
     * runs. PendingTask(this, 18) is posted to run 500 ms later.
     */
    override fun setupOverlayView() {

        rootView = LayoutInflater.from(this).inflate(R.layout.lock_service_fingerprint, null)

        fingerPrintImageView = requireRootView().findViewById(R.id.fingerPrintImageView)
        fingerPrintStatusTextView = requireRootView().findViewById(R.id.fingerPrintStatusTextView)
        val layout = requireRootView().findViewById<View>(R.id.fingerPrintLayout)
        layout.setOnClickListener { openKeypad() }
        fingerPrintStatusTextView.postDelayed(PendingTask(this,18), 500)

        super.setupOverlayView()
    }

    /**
     * Nothing happens when the writer is missing or no fingerprint is available. Results come back
     * to this service through the AuthCallback methods.
     */
    fun startFingerprintAuth() {

        val manager = fingerprintManager
        if (manager != null && manager.isFingerprintAvailable(applicationContext)) {

            manager.fingerprintImageView = fingerPrintImageView
            manager.fingerprintStatusView = fingerPrintStatusTextView
            manager.callback = this
            manager.startAuthentication(applicationContext )

        }
    }

    /**
     * A tap on the fingerprint area switches to the PIN overlay for the same package, as on the
     * lock screen: authentication is cancelled and this overlay goes without unlocking.
     */
    fun openKeypad() {
        fingerprintManager?.cancelAuthentication()
        val keypadIntent = Intent(this, LockScreenService::class.java)
        keypadIntent.putExtra("com.talvelor.appslocker.activities.locked package name", lockedPackage)
        startService(keypadIntent)
        closeOverlay()
    }

    /**
     * The overlay is removed first, and then any running authentication is cancelled.
     */
    override fun dismissLock() {



        super.removeOverlay()

        // Cancel any running fingerprint authentication.
        fingerprintManager?.cancelAuthentication()




    }

    companion object {

        const val NONE = 0
    }

}
