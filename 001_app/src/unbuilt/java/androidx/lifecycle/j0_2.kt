// Branches of androidx.lifecycle.j0_2 that no job reaches: library internals (Play Core split install,
// APK signature digests, DrawerLayout accessibility, AppCompat toolbar menu, Room driver and invalidation
// versions, datatransport runtime, stepper pager, kotlinx actor counter), kept out of the build.
// Moved verbatim from 001_app/src/main/java/androidx/lifecycle/j0_2.kt, in original order.

package androidx.lifecycle

import accessibility.ViewCommand
import actionbar.ToolbarDecor
import android.content.Context
import android.content.pm.PackageManager
import android.os.BaseBundle
import android.view.MenuItem
import android.view.Window
import androidx.drawerlayout.widget.DrawerLayout
import androidx.work.impl.WorkDatabase
import com.google.android.gms.tasks.OnSuccessListener
import com.stepstone.stepper.StepperLayout
import connection.SupportConnection
import contexts.ContextHolder
import digest.DigestSource
import driver.DatabaseConnection
import driver.DatabaseDriver
import factories.ModeFactory
import files.FileCallback
import files.FileScanner
import instances.ValueInstance
import invalidation.VersionCollector
import kotlinx.coroutines.flow.MutableStateFlow
import menu.MenuCallback
import menu.MenuModel
import modules.ModuleFactory
import offsets.Expression
import offsets.FixedExpression
import offsets.ShiftedExpression
import offsets.Shiftable
import openhelper.OpenHelper
import providers.CachedProvider
import providers.ValueProvider
import registry.RegistryFactory
import scheduler.SchedulerFactory
import scheduling.MultiArgs
import scheduling.TripleFactory
import scheduling.UploadFactory
import scoping.Memoizer
import splitinstall.LazySplitService
import splitinstall.SplitComponent
import splitinstall.SplitFileCleaner
import splitinstall.SplitFileStore
import storage.StoreFactory
import tasks.ConfigFactory
import transport.ExecutorFactory
import transport.RuntimeComponent
import widget.ScrollListener
import java.io.File
import java.nio.Buffer
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

open class j0_2 : DigestSource, MenuCallback, ViewCommand, ScrollListener, PatternListener, ValueProvider,
    OnSuccessListener<Any?>, DatabaseDriver, FileCallback {
    constructor(mode: Int, c: Char) {
        h = mode
    }

    private fun r(list: ArrayList<*>) {
    }

    /**
     * Mode 18 builds a LazySplitService over a CachedProvider of a mode-24 j0_2. Mode 19 builds a
     * SplitFileCleaner from the cached store. Mode 21 reads a metadata string. Every other mode
     * forwards to the wrapped ValueProvider.
     */
    override fun get(): Any? {
        when (h) {
            18 -> {
                val component = i as SplitComponent
                val source = j0_2(component, 24)
                val cached = CachedProvider(source)
                return LazySplitService(cached)
            }
            19 -> {
                val store = (i as CachedProvider).get()
                return SplitFileCleaner(store as SplitFileStore)
            }
            21 -> {
                val context = ((i as ModeFactory).source as ContextHolder).context
                // Returns null both when the app has no metadata bundle and when its own package
                // cannot be found, so callers get the same result for either case.
                val metaData: BaseBundle = try {
                    context.packageManager.getApplicationInfo(
                        context.packageName, PackageManager.GET_META_DATA
                    ).metaData ?: return null
                } catch (ignored: PackageManager.NameNotFoundException) {
                    return null
                }
                // Null also results when the bundle lacks the local_testing_dir key.
                return metaData.getString("local_testing_dir")
            }
            else -> {
                return (i as ValueProvider).get()
            }
        }
    }

    override fun perform(view: View): Boolean {
        val drawerLayout = i as DrawerLayout
        if (DrawerLayout.n(view) && drawerLayout.i(view) != 2) {
            drawerLayout.c(view, true)
            return true
        }
        return false
    }

    /**
     * A null database name means in-memory, so only ":memory:" is accepted. A named database
     * matches on the full path or on the part after the last slash: a helper named
     * "/data/db/app.db" accepts "app.db" but rejects "other.db".
     */
    override fun open(fileName: String): DatabaseConnection {
        val helper = i as OpenHelper
        val databaseName = helper.databaseName
        if (databaseName == null) {
            if (fileName != ":memory:") {
                val message =
                    "This driver is configured to open an in-memory database but a file-based named '$fileName' was requested."
                throw IllegalArgumentException(message)
            }
        } else if (databaseName != fileName
            && databaseName.substringAfterLast('/') != fileName.substringAfterLast('/')
        ) {
            val message = "This driver is configured to open a database named '" + helper.databaseName + "' but '" +
                fileName + "' was requested."
            throw IllegalArgumentException(message)
        }
        // Each accepted open wraps the helper's writable database in a new SupportConnection.
        return SupportConnection(helper.writableDatabase())
    }

    /**
     * Every reported file is added to the shared set. The flag is only ever set to false here, so
     * it stays true only if every file arrived complete.
     */
    override fun onFile(scanner: FileScanner, file: File, complete: Boolean) {
        val args = i as MultiArgs
        (args.first as java.util.HashSet<File>).add(file)
        if (!complete) {
            (args.second as AtomicBoolean).set(false)
        }
    }

    override fun onMenuModeChange(menu: MenuModel) {
        val bar = i as ToolbarDecor
        val callback: Window.Callback = bar.windowCallback
        // When the overflow menu is already showing, the change is reported as a panel close and
        // nothing is opened.
        if (bar.decor.toolbar.isOverflowMenuShowing()) {
            callback.onPanelClosed(108, menu)
            return
        }
        // Otherwise the menu is opened only if onPreparePanel returns true. Both paths use panel
        // id 108.
        if (callback.onPreparePanel(0, null, menu)) {
            callback.onMenuOpened(108, menu)
        }
    }

    override fun onScrollStateChanged(state: Int) {
    }

    override fun onPageSelected(position: Int) {
    }

    override fun isActive(): Boolean {
        return true
    }

    override fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        return false
    }

    override fun onScrolled(position: Int, offset: Float) {
    }

    /**
     * Fixed expressions pass through unchanged. Any other expression is wrapped with the negated
     * shift, so an amount of 3 gives a ShiftedExpression of -3.
     */
    fun m(expression: Expression): Expression {
        if (expression is FixedExpression) {
            return expression
        }
        return ShiftedExpression(-(i as Shiftable).amount(), expression)
    }

    /**
     * Builds the transport runtime graph from the Context held in i, and a null context fails
     * fast. The order of assignments matters because each factory reads component fields set
     * earlier. The schema manager needs the application context, the event store needs the schema
     * manager and the package name, and the schedulers, uploader and work initializer all need the
     * event store and the executor.
     */
    fun o(): RuntimeComponent {
        val context = i as Context?
        if (context == null) {
            throw IllegalStateException(Context::class.java.canonicalName + " must be set")
        }
        val component = RuntimeComponent()
        component.executor = Memoizer.of(ExecutorFactory.INSTANCE)
        val contextInstance = ValueInstance(context)
        component.applicationContext = contextInstance
        val creationContext = ModuleFactory(contextInstance, 29)
        component.backendRegistry = Memoizer.of(RegistryFactory(6, contextInstance, creationContext))
        val applicationContext = component.applicationContext
        component.schemaManager = ModeFactory(applicationContext, 2)
        val packageName = Memoizer.of(ModuleFactory(applicationContext, 1))
        component.packageName = packageName
        val schemaManager = component.schemaManager
        val eventStore = Memoizer.of(StoreFactory(2, schemaManager, packageName))
        component.eventStore = eventStore
        val config = ConfigFactory(18)
        val contextProvider = component.applicationContext
        val workScheduler = TripleFactory(contextProvider, eventStore, config, 19)
        val executor = component.executor
        val backendRegistry = component.backendRegistry
        val defaultScheduler = SchedulerFactory(executor, backendRegistry, workScheduler, eventStore, eventStore, 5)
        val uploader = UploadFactory(
            contextProvider, backendRegistry, eventStore, workScheduler, executor, eventStore, eventStore
        )
        val workInitializer = MultiArgs(executor, eventStore, workScheduler, eventStore)
        // The runtime provider is assigned last, after all of its inputs exist.
        component.transportRuntime = Memoizer.of(TripleFactory(defaultScheduler, uploader, workInitializer, 15))
        return component
    }

    /**
     * A file is kept if its name is in the result list or its version equals the current one. It
     * is deleted only when both tests fail.
     */
    override fun onSuccess(result: Any?) {
        val store = i as SplitFileStore
        val names = result as List<*>
        val version = store.versionProvider.currentVersion()
        val files = store.listFiles()
        val size = files.size
        var index = 0
        while (index < size) {
            val item = files[index]
            index++
            val file = item as File
            if (!names.contains(file.name) && SplitFileStore.versionOf(file) != version) {
                SplitFileStore.delete(file)
            }
        }
    }

    /**
     * Suspends for as long as the flow is collected, handing each new version array to the
     * collector.
     */
    suspend fun p(collector: VersionCollector) {
        (i as MutableStateFlow<IntArray>).collect(collector)
    }

    /**
     * An empty set returns early without emitting. Otherwise each listed table's counter is bumped
     * in a fresh copy: [0, 2, 5] with ids {1} becomes [0, 3, 5]. Ids outside the array are
     * ignored.
     */
    fun q(tableIds: Set<Int>) {
        if (!tableIds.isEmpty()) {
            val versions = i as MutableStateFlow<IntArray>
            do {
                val current = versions.value
                val length = current.size
                // A new array is required because IntArray equality is by identity. Changing the
                // current array in place would not be seen as a new value.
                val next = IntArray(length)
                for (index in 0 until length) {
                    next[index] = if (tableIds.contains(index)) current[index] + 1 else current[index]
                }
            } while (!versions.compareAndSet(current, next))
        }
    }

    override fun zza(): Long {
        // The buffer is sliced at construction, so this is the number of bytes that remained past
        // the source's position at that time.
        return (i as ByteBuffer).capacity().toLong()
    }

    override fun zzb(digests: Array<MessageDigest>, offset: Long, length: Int) {
        // Position and limit on the shared buffer are moved under its lock so concurrent digests
        // cannot interleave them. The resulting slice has its own position. With offset 10 and
        // length 4, the slice covers bytes 10 to 13.
        val buffer: ByteBuffer = synchronized(i as ByteBuffer) {
            val source = i as ByteBuffer
            val start = offset.toInt()
            (source as Buffer).position(start)
            ((i as ByteBuffer) as Buffer).limit(start + length)
            (i as ByteBuffer).slice()
        }
        for (digest in digests) {
            (buffer as Buffer).position(0)
            digest.update(buffer)
        }
    }


    constructor(buffer: ByteBuffer) {
        h = 1
        // Slicing makes index 0 the source's current position, which is what zza and the offsets
        // in zzb are measured from.
        i = buffer.slice()
    }

    constructor(workDatabase: WorkDatabase) {
        h = 16
        i = workDatabase
    }

    constructor(openHelper: OpenHelper) {
        h = 25
        i = openHelper
    }

    constructor(mode: Int, b: Byte) {
        h = mode
        // Mode 6 holds a LinkedHashSet, 23 holds nothing, 28 holds a ConcurrentHashMap with
        // initial capacity 16, and every other mode holds an AtomicInteger starting at 0.
        i = when (mode) {
            6 -> LinkedHashSet<Any?>()
            23 -> null
            28 -> ConcurrentHashMap<Any, Any>(16)
            else -> AtomicInteger(0)
        }
    }

    constructor(flag: Boolean) {
        h = 9
        i = AtomicBoolean(flag)
    }

    constructor(layout: StepperLayout) {
        h = 2
        i = layout.findViewById<View>(R.id.ms_stepPager)
        layout.contentFadeAlpha
    }

    constructor(tableCount: Int) {
        h = 11
        // One version counter per table, all starting at 0, forming the state that q later copies
        // and bumps.
        val versions = IntArray(tableCount)
        i = MutableStateFlow(versions)
    }
}
