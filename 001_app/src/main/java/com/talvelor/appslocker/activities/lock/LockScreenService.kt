/*
 * Digits tapped on the PIN pad are collected in enteredDigits, and pinText shows one dot for each.
 * OK checks the entry with PasswordUtils.verify against the stored hash: a match calls
 * removeOverlay, and a miss clears the entry. Every start intent sets lockedPackage and calls
 * showOverlay.
 */
package com.talvelor.appslocker.activities.lock

import android.app.Service
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextView
import android.widget.Toast
import app.lock.ui.OverlayService
import app.password.PasswordUtils
import app.util.AppUtils
import com.talvelor.appslocker.R

/**
 * PIN overlay over a locked app: the saved password (hashed, pref "password") unlocks it; a
 * wrong one shows wrong_password, shakes and clears the entry, and the overlay stays.
 */
class LockScreenService : OverlayService(), View.OnClickListener {

    /**
     * This buffer matches pinText one character for one dot, and the clear button's trimming
     * depends on that.
     */
    val enteredDigits = StringBuilder()

    lateinit var pinText: TextView

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // When the system restarts the sticky service with a null intent, lockedPackage is left as
        // it was and showOverlay is not called.
        if (null != intent) {
            lockedPackage = intent.getStringExtra("com.talvelor.appslocker.activities.locked package name")
            showOverlay()
        }
        return Service.START_STICKY
    }

    override fun setupOverlayView() {
        rootView = LayoutInflater.from(this).inflate(R.layout.lock_service_pin, null)
        pinText = requireRootView().findViewById(R.id.pinText)
        val buttons = intArrayOf(
            R.id.but1, R.id.but2, R.id.but3, R.id.but4, R.id.but5, R.id.but6, R.id.but7, R.id.but8,
            R.id.but9, R.id.buttonZero, R.id.clear, R.id.ok
        )
        // All twelve buttons share this listener, and onClick tells them apart by view id.
        for (id in buttons) {
            requireRootView().findViewById<View>(id).setOnClickListener(this)
        }
        super.setupOverlayView()
    }

    fun addDigit(digit: Int) {
        enteredDigits.append(digit)
        pinText.append("\u25CF")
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
            R.id.clear -> if (enteredDigits.isNotEmpty()) {
                enteredDigits.setLength(enteredDigits.length - 1)
                // pinText is cut to the new digit count, so a row of four dots drops to three.
                pinText.text = pinText.text.subSequence(0, enteredDigits.length)
            }
            R.id.ok -> {
                // With no stored password the default "-1" is checked, and verify rejects every
                // PIN against it.
                val savedPass = AppUtils.getPreference("-1", "com.talvelor.appslocker.password") as String
                if (PasswordUtils.verify(enteredDigits.toString(), savedPass)) {
                    removeOverlay()
                } else {
                    Toast.makeText(applicationContext, R.string.wrong_password, Toast.LENGTH_LONG).show()
                    pinText.startAnimation(AnimationUtils.loadAnimation(applicationContext, R.anim.shake_error))
                    // Both the buffer and the dots are emptied so that the next attempt starts
                    // from nothing.
                    enteredDigits.setLength(0)
                    pinText.text = ""
                }
            }
        }
    }
}
