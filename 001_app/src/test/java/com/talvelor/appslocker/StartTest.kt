/*
 * Launches the app from a launcher intent and checks that LockDelegate hands off to first-password
 * setup. It then renders that setup screen to a PNG. The intent LockDelegate started is reused to
 * build SetFirstPasswordActivity, so the second activity sees exactly what the first one sent.
 */
package com.talvelor.appslocker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.talvelor.appslocker.activities.MyApp
import com.talvelor.appslocker.activities.fragments.SetFirstPasswordActivity
import com.talvelor.appslocker.activities.lock.LockDelegate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app started as the launcher starts it; saves what shows to target/start-001_app.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun launcherWithNoPasswordOpensFirstPasswordSetup() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val lock = Robolectric.buildActivity(LockDelegate::class.java, launch).setup().get()
        // LockDelegate finishes during setup instead of showing a screen. The activity it launched
        // is read from the shadow's queue of started activities.
        assertTrue(lock.isFinishing)
        val next = shadowOf(lock).nextStartedActivity
        assertEquals(SetFirstPasswordActivity::class.java.name, next.component!!.className)

        val setup = Robolectric.buildActivity(SetFirstPasswordActivity::class.java, next).setup().visible().get()
        // MyApp records the activity in front. After visible(), that must be this setup screen.
        assertSame(setup, (setup.application as MyApp).currentActivity)
        screenshot(setup, File("target/start-001_app.png"))
    }

    private fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        // setup().visible() has already measured and laid out the decor view, so its width and
        // height are nonzero. createBitmap would throw on a zero size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument has no effect. The use block closes the stream
        // even if compress throws. The target directory must already exist, or outputStream fails.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
