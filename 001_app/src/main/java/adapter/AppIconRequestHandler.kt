/*
 * Turns a request URI into an installed app's launcher icon for Picasso. load reads the URI string
 * as a package name, looks up that app's icon resource at the launcher's large-icon density and
 * converts it to a Bitmap through toBitmap. When the app is found but its icon id is zero, or the
 * icon fails to load or convert, defaultIcon supplies this app's own ic_launcher, keeping the
 * first such bitmap in cachedDefaultIcon. An unknown package yields a null result.
 */
package adapter

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.content.res.Resources
import com.talvelor.appslocker.R
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler

//Used inside Picasso
class AppIconRequestHandler(private val context: Context) : RequestHandler() {
    private val launcherIconDensity = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).launcherLargeIconDensity
    private val packageManager = context.packageManager
    private var cachedDefaultIcon: Bitmap? = null

    /**
     * Adaptive icons have no backing bitmap, so they are drawn onto a new ARGB_8888 bitmap of
     * their intrinsic size; any other drawable is cast to BitmapDrawable.
     */
    private fun toBitmap(drawable: Drawable): Bitmap = if (drawable is AdaptiveIconDrawable) {
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        bitmap
    } else (drawable as BitmapDrawable).bitmap

    /**
     * The cache keeps whatever density the first call asked for, and later calls reuse it whatever
     * density they pass.
     */
    private fun defaultIcon(density: Int) = cachedDefaultIcon
            ?: toBitmap(context.resources.getDrawableForDensity(R.mipmap.ic_launcher, density, null))
                    .also { cachedDefaultIcon = it }

    override fun canHandleRequest(data: Request) = true

    override fun load(request: Request, networkPolicy: Int) = try {
        val packageName = request.uri.toString()
        val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
        val density = launcherIconDensity
        Result(try {
            val resources = packageManager.getResourcesForApplication(applicationInfo.packageName)
            val resourceId = applicationInfo.icon
            when (resourceId) {
                0 -> defaultIcon(density)
                else -> try {
                    toBitmap(resources.getDrawableForDensity(resourceId, density, null))
                } catch (e: Resources.NotFoundException) {
                    defaultIcon(density)
                }
            }
        } catch (e: Exception) {
            // Catches anything else thrown above, including a failed BitmapDrawable cast in
            // toBitmap, so a found app always gets some icon.
            defaultIcon(density)
        }, Picasso.LoadedFrom.DISK)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}
