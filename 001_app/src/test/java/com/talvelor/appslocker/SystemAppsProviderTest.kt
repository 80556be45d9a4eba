/*
 * Exercises AppsContentProvider through the content resolver: inserts, queries by table and by row
 * URI, updates, deletes, and refusal of unknown columns and paths. It then follows a package
 * broadcast all the way to the provider. packageBroadcast finds the manifest receiver that matches
 * the intent, calls it directly, builds the DatabaseRefresher it started and waits until that
 * service stops itself. After that, rows and APP_INSTALL broadcasts can be checked. The provider
 * is registered before each test, and rows() flattens query results into package to "label/status"
 * strings for short comparisons.
 */
package com.talvelor.appslocker

import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.ContentObserver
import android.net.Uri
import android.os.Looper
import app.util.AppUtils
import com.talvelor.appslocker.model.AppsContentProvider
import com.talvelor.appslocker.service.DatabaseRefresher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The installed-apps provider and the install receiver that feeds it through DatabaseRefresher. */
@RunWith(RobolectricTestRunner::class)
class SystemAppsProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apps = AppsContentProvider.contentUri
    private val resolver get() = app.contentResolver

    @Before
    fun provider() {
        // Registered under the authority of contentUri, so resolver calls on that URI reach this
        // provider instance.
        Robolectric.setupContentProvider(AppsContentProvider::class.java, apps.authority)
        shadowOf(app).clearStartedServices() // MyApp's LockService
    }

    private fun row(pkg: String, status: Int) = ContentValues().apply {
        put(AppsContentProvider.columnPackageName, pkg)
        // The display name is the last dotted segment, so "com.bank" with status 0 reads back as
        // "bank/0".
        put(AppsContentProvider.columnDisplayName, pkg.substringAfterLast('.'))
        put(AppsContentProvider.columnStatus, status)
    }

    /** package -> display_name/status of every row (of uri). */
    private fun rows(uri: Uri = apps): Map<String, String> =
        resolver.query(uri, null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c else null }.associate {
                // generateSequence ends at the first false moveToNext. associate keeps the last
                // row for each package, and use closes the cursor.
                it.getString(it.getColumnIndexOrThrow("package_name")) to
                    it.getString(it.getColumnIndexOrThrow("display_name")) + "/" + it.getInt(it.getColumnIndexOrThrow("status"))
            }
        }

    @Test
    fun providerStoresQueriesUpdatesAndDeletesApps() {
        val changes = mutableListOf<Uri?>()
        // A null handler means the observer runs on the thread that sends the notification.
        // notifyForDescendants is true, so changes on row URIs are recorded as well.
        resolver.registerContentObserver(apps, true, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean, uri: Uri?) { changes += uri }
        })
        resolver.insert(apps, row("com.bank", 0))
        resolver.insert(apps, row("com.mail", 1))
        assertEquals(mapOf("com.bank" to "bank/0", "com.mail" to "mail/1"), rows())

        // The mail row's _id is looked up so the single-row URI form can be tested.
        val mailId = resolver.query(apps, arrayOf("_id"), "package_name=?", arrayOf("com.mail"), null)!!
            .use { it.moveToFirst(); it.getLong(0) }
        val mail = ContentUris.withAppendedId(apps, mailId)
        assertEquals(mapOf("com.mail" to "mail/1"), rows(mail))

        // update returns the number of rows changed. A selection on the table URI and a bare row
        // URI each change exactly one row here.
        assertEquals(1, resolver.update(apps, ContentValues().apply { put("status", 1) }, "package_name=?", arrayOf("com.bank")))
        assertEquals(1, resolver.update(mail, ContentValues().apply { put("status", 0) }, null, null))
        assertEquals(mapOf("com.bank" to "bank/1", "com.mail" to "mail/0"), rows())

        assertEquals(1, resolver.delete(mail, null, null))
        assertEquals(1, resolver.delete(apps, "package_name=?", arrayOf("com.bank")))
        assertEquals(emptyMap<String, String>(), rows())
        shadowOf(Looper.getMainLooper()).idle()
        // Two inserts, two updates and two deletes, each counted once, give 6 changes.
        assertEquals(6, changes.size)
    }

    @Test
    fun providerRejectsUnknownColumnsAndUris() {
        // "password" is not one of the provider's columns, so the projection is refused.
        assertThrows(IllegalArgumentException::class.java) { resolver.query(apps, arrayOf("password"), null, null, null) }
        val other = Uri.parse("content://${apps.authority}/other")
        assertThrows(IllegalArgumentException::class.java) { resolver.query(other, null, null, null, null) }
        // Inserts are refused on a row URI and accepted only on the table URI.
        assertThrows(IllegalArgumentException::class.java) { resolver.insert(Uri.withAppendedPath(apps, "3"), row("com.x", 0)) }
        assertThrows(IllegalArgumentException::class.java) { resolver.update(other, row("com.x", 0), null, null) }
        assertThrows(IllegalArgumentException::class.java) { resolver.delete(other, null, null) }
    }

    /**
     * nonLocalizedLabel is the label the package manager reports. It becomes the row's display
     * name, as "My Bank/0" shows.
     */
    private fun install(pkg: String, label: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })

    /**
     * Delivers the package broadcast to the manifest receiver whose filter takes it (Robolectric's own
     * delivery ignores the filter's data scheme), then runs the service it starts.
     */
    private fun packageBroadcast(action: String, pkg: String) {
        val intent = Intent(action, Uri.parse("package:$pkg"))
        // single() fails unless exactly one manifest receiver matches, and matching includes the
        // package: data scheme.
        val receiver = app.packageManager.queryBroadcastReceivers(intent, 0).single().activityInfo.name
        (Class.forName(receiver).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
        // If the receiver started no service, there is nothing to wait for.
        val started = shadowOf(app).nextStartedService ?: return
        assertEquals(DatabaseRefresher::class.java.name, started.component!!.className)
        // The refresher's work ends with stopSelf. The loop polls up to 100 times at 20 ms, about
        // 2 s, for it.
        val service = Robolectric.buildService(DatabaseRefresher::class.java, started).create().startCommand(0, 1).get()
        for (i in 0 until 100) {
            if (shadowOf(service).isStoppedBySelf) break
            Thread.sleep(20)
        }
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    /**
     * Counts every APP_INSTALL the app has sent so far. Each handled package event adds one.
     */
    private fun appInstallBroadcasts() =
        shadowOf(app).broadcastIntents.count { it.action == "com.talvelor.appslocker.APP_INSTALL" }

    @Test
    fun installedAppGetsARowUpdatedAppItsNewLabelAndRemovedAppLosesIt() {
        install("com.bank", "My Bank")
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.bank")
        // A new package gets status 0. A replaced package keeps a single row that carries its new
        // label.
        assertEquals(mapOf("com.bank" to "My Bank/0"), rows())
        install("com.bank", "My Bank 2")
        packageBroadcast(Intent.ACTION_PACKAGE_REPLACED, "com.bank")
        assertEquals(mapOf("com.bank" to "My Bank 2/0"), rows())
        // The package is still known to the package manager, yet the REMOVED broadcast alone
        // deletes its row.
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.bank")
        assertEquals(emptyMap<String, String>(), rows())
        assertEquals(3, appInstallBroadcasts())
    }

    @Test
    fun ownPackageIgnoredAndFailureAsksForRefresh() {
        AppUtils.putPreference(false, "com.talvelor.appslocker.SHOULD_REFRESH_APPS") // MyApp's first run set it
        // The app's own package gets no row but still produces one APP_INSTALL broadcast.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, app.packageName)
        assertEquals(emptyMap<String, String>(), rows())
        assertEquals(1, appInstallBroadcasts())

        // a package the package manager does not know: no row, the apps list is refreshed later
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.gone")
        assertEquals(emptyMap<String, String>(), rows())
        // A package the package manager cannot resolve leaves no row and sets SHOULD_REFRESH_APPS
        // to true. An APP_INSTALL broadcast is still sent.
        assertEquals(true, AppUtils.getPreference(false, "com.talvelor.appslocker.SHOULD_REFRESH_APPS"))
        assertEquals(2, appInstallBroadcasts())
    }
}
