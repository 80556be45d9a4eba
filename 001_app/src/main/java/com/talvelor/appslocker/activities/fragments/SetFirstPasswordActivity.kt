/*
 * Hosts a stepper that walks the user through setting the first password. The current step and the
 * password entered so far are saved across recreation and restored in onCreate. The background is
 * the system wallpaper when that preference is on and storage permission is granted; otherwise it
 * is a color chosen by the saved theme id. After setup, the activity opens a usage-access dialog
 * only when usage stats come back empty and a settings screen exists to send the user to.
 */
package com.talvelor.appslocker.activities.fragments

import android.Manifest
import android.app.WallpaperManager
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.appslist.PasswordStepAdapter
import app.appslist.UsageAccessDialogFragment
import app.util.AppUtils
import com.talvelor.appslocker.R
import com.stepstone.stepper.StepperLayout

class SetFirstPasswordActivity : AppCompatActivity() {
    lateinit var stepperLayout: StepperLayout
    /**
     * Holds the password across steps. It is saved under PASS_KEY only when it is not null, so
     * after a restore it stays null unless a value was entered.
     */
    var password: String? = null

    /**
     * Back does not return to the previous screen. It opens the home launcher and finishes this
     * activity.
     */
    public override fun onBackPressed() {
        val intent = Intent()
        intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_first_password)
        var currentStep = 0
        // On a fresh start there is no saved state, so the stepper begins at step 0.
        if (savedInstanceState != null) {
            currentStep = savedInstanceState.getInt("CURRENT_STEP_POSITION_KEY")
            if (savedInstanceState.containsKey("PASS_KEY")) {
                password = savedInstanceState.getString("PASS_KEY")
            }
        }
        stepperLayout = findViewById<StepperLayout>(R.id.stepperLayout)
        val stepperAdapter =
            PasswordStepAdapter(getSupportFragmentManager(), this)
        // restore the step before the adapter is attached
        stepperLayout.currentStepPosition = currentStep
        stepperLayout.setAdapter(stepperAdapter)
        val useSystemWallPaper: Boolean =
            AppUtils.getPreference(true, "com.talvelor.appslocker.USE_SYSTEM_WALLPAPER") as Boolean
        // The preference defaults to true, so the wallpaper path is tried unless the user turned
        // it off.
        if (useSystemWallPaper) {
            try {
                val permissionCheckStorage =
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                // Without permission to read storage, the wallpaper is not read and the theme
                // color is used instead.
                if (permissionCheckStorage != PackageManager.PERMISSION_GRANTED) {
                    applyThemeBackground()
                } else {
                    val drawable = WallpaperManager.getInstance(applicationContext).fastDrawable
                    // When the wallpaper drawable is null, the view keeps whatever background the
                    // layout gave it.
                    if (drawable != null) {
                        try {
                            findViewById<ImageView>(R.id.backgroun).setImageDrawable(drawable)
                        } catch (e: Exception) {
                            e.message
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                applyThemeBackground()
            }
        } else {
            applyThemeBackground()
        }

        try {
            val usageStatsManager =
                applicationContext.getSystemService(USAGE_STATS_SERVICE) as UsageStatsManager
            // Queries everything from time 0 until now. An empty result is taken to mean that
            // usage access has not been granted.
            val isEmpty = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, 0L, System.currentTimeMillis()
            ).isEmpty()
            val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            val noSettingsActivity = intent.resolveActivity(applicationContext.packageManager) == null
            // The method returns early unless the stats are empty and a settings activity can
            // handle the intent. Any exception also skips the dialog.
            if (!isEmpty || !noSettingsActivity) {
                return
            }
        } catch (e: Exception) {
            return
        }
        UsageAccessDialogFragment().show(
            supportFragmentManager,
            UsageAccessDialogFragment::class.java.name
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys match the ones onCreate reads back when the activity is recreated.
        outState.putInt("CURRENT_STEP_POSITION_KEY", stepperLayout.currentStepPosition)
        if (password != null) {
            outState.putString("PASS_KEY", password)
        }
    }

    fun applyThemeBackground() {
        val backgroundView = findViewById<View>(R.id.backgroun)
        val themeId: Int =
            AppUtils.getPreference(0, "com.talvelor.appslocker.SELECTED_THEME_ID") as Int
        // For example, theme id 2 resolves the color resource named "theme_color_2" in this
        // package.
        var id =
            backgroundView.resources.getIdentifier("theme_color_$themeId", "color", packageName)
        var color = backgroundView.resources.getColor(id)
        backgroundView.setBackgroundColor(color)
    }
}
