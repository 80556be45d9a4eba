// Branches of ProxyDispatcher that no job reaches: library internals, kept out of the build.
// Moved verbatim from 001_app/src/main/java/app/delegate/ProxyDispatcher.kt; this file is not compiled.

package app.delegate
import worker.GraphFactory
import worker.RootFactory
import worker.ServiceFactory
import worker.TaskFactory

import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.EditText
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.j0_2
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.recyclerview.widget.RecyclerView
import state.FinalState
import state.PendingState
import state.ProgressState
import state.StateNode
import state.StateSentinel

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.behavior.SwipeDismissBehavior
import com.stepstone.stepper.StepperLayout
import recycler.LayoutManagerImpl
import recycler.ItemChangeListener
import recycler.DecoratedLayoutParams

import java.lang.reflect.InvocationTargetException
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Objects
import java.util.TreeMap

import common.ContextHolder

import flow.StateHolder
import flowsupport.FlowSymbols

import kotlinx.coroutines.CancellableContinuation

import menu.MenuBuilder
import menu.SubMenuBuilder
import menu.MenuCallback
import menu.PresenterCallback

import menuwidget.OverflowPresenter
import menuwidget.WarningCallback

import providers.DelayedProvider
import providers.LinkedProvider
import providers.ModuleProvider
import providers.StaticProviders

import insets.InsetsListener
import insets.InsetsSnapshot

import accessibility.AccessibilityCommand

import app.util.ComponentBuilder
import caching.CachedProvider
import compat.HandlerApi28
import compat.ModuleFactory
import constraints.ConstraintController
import constraints.NetworkFlagController
import constraints.NetworkTypeController
import constraints.TrackerController
import coordinator.BehaviorLayoutParams
import factories.KindFactory
import graph.CompositeFactory
import helpers.ViewWatcher
import inject.ValueProvider
import injection.InstanceProvider
import migrations.VersionMigration
import network.NetworkRequestController
import play.LazyProvider
import profile.InstallDiagnostics
import scope.ContextSource
import trackers.BatteryTracker
import trackers.StateTracker
import trackers.TrackerSet
import update.AppUpdateListenerRegistry
    MenuCallback, InstallDiagnostics, InsetsListener, AuthCallback,
    ItemChangeListener, AccessibilityCommand, PresenterCallback, WarningCallback,
    LazyProvider, InstanceProvider, OnCompleteListener<Any?> {
    /**
     * Only kinds 4, 8 and 14 create their own target here. Every other kind leaves target null.
     */
    constructor(kind: Int) : this(target = null, kind = kind) {
        when (kind) {
            // Starts at the sentinel, which updateState treats like a pending state, so the first
            // update always replaces it.
            4 -> target = StateHolder(StateSentinel.INSTANCE)

            8 -> {
                val mainLooper = Looper.getMainLooper()
                // From API 28 an async Handler comes from the public factory. Before that it comes
                // from the hidden Handler(Looper, Callback, boolean) constructor with async set to
                // true.
                target = if (Build.VERSION.SDK_INT >= 28) {
                    HandlerApi28.createAsync(mainLooper)
                } else {
                    try {
                        val chc = Handler::class.java.getDeclaredConstructor(
                            Looper::class.java,
                            Handler.Callback::class.java,
                            Boolean::class.javaPrimitiveType
                        )
                        chc.newInstance(mainLooper, null, true) as Handler
                    } catch (e: IllegalAccessException) {
                        Log.w(
                            "HandlerCompat",
                            "Unable to invoke Handler(Looper, Callback, boolean) constructor",
                            e
                        )
                        Handler(mainLooper)
                    } catch (e: java.lang.InstantiationException) {
                        Log.w(
                            "HandlerCompat",
                            "Unable to invoke Handler(Looper, Callback, boolean) constructor",
                            e
                        )
                        Handler(mainLooper)
                    } catch (e: NoSuchMethodException) {
                        Log.w(
                            "HandlerCompat",
                            "Unable to invoke Handler(Looper, Callback, boolean) constructor",
                            e
                        )
                        Handler(mainLooper)
                    } catch (e: InvocationTargetException) {
                        // Errors thrown inside the constructor are rethrown unchanged when
                        // unchecked. Only checked causes are wrapped.
                        val cause = e.cause
                        if (cause is RuntimeException) {
                            throw cause
                        }
                        if (cause is Error) {
                            throw cause
                        }
                        throw RuntimeException(cause)
                    }
                }
            }

            // Used by addMigration. Outer keys are migration.migrations, and each inner TreeMap
            // keeps destination versions in ascending order.
            14 -> target = LinkedHashMap<Any?, Any?>()
        }
    }

    /**
     * Builds a provider graph that has cycles. pendingProvider and deferredProvider are handed to
     * factories while still empty and get their delegates later. Each delegate must be set exactly
     * once, before anything calls get on those providers. Reordering these steps can leave a
     * factory holding an empty provider.
     */
    constructor(builder: ComponentBuilder) : this(target = null, kind = 24) {
        val module = ModuleFactory(builder, 21)
        val moduleProvider = CachedProvider.wrap(ModuleProvider(module, 0))
        val baseProvider = CachedProvider.wrap(ViewWatcher(26, module, moduleProvider))
        val sharedProvider = CachedProvider.wrap(StaticProviders.SHARED)
        val derivedProvider = CachedProvider.wrap(ViewWatcher(28, baseProvider, moduleProvider))
        val linkedProvider = CachedProvider.wrap(LinkedProvider(module, sharedProvider, derivedProvider, 0))
        val lifecycleProvider = CachedProvider.wrap(j0_2(module, 21))
        val pendingProvider = DelayedProvider()
        val defaultProvider = CachedProvider.wrap(StaticProviders.DEFAULT)
        val graphProvider = CachedProvider.wrap(
            GraphFactory(baseProvider, pendingProvider, sharedProvider, defaultProvider)
        )
        val deferredProvider = DelayedProvider()
        val trackerProvider = CachedProvider.wrap(
            TrackerSet(baseProvider, pendingProvider, deferredProvider, sharedProvider, derivedProvider, 2)
        )
        val delayedBaseProvider = CachedProvider.wrap(DelayedProvider(baseProvider))
        val baseBindingProvider = CachedProvider.wrap(j0_2(baseProvider, 19))
        val compositeProvider = CachedProvider.wrap(
            CompositeFactory(baseProvider, pendingProvider, graphProvider, defaultProvider, sharedProvider, derivedProvider)
        )
        val pairProvider = CachedProvider.wrap(ViewWatcher(29, baseProvider, pendingProvider))
        val graphTrackerProvider = CachedProvider.wrap(
            TrackerSet(baseProvider, pendingProvider, graphProvider, defaultProvider, sharedProvider, 3)
        )
        val pendingBindingProvider = CachedProvider.wrap(j0_2(pendingProvider, 18))
        val graphChildProvider = CachedProvider.wrap(
            GraphFactory(graphProvider, baseProvider, pendingBindingProvider, 11)
        )
        val taskProvider = CachedProvider.wrap(
            TaskFactory(
                graphProvider, pendingProvider, trackerProvider, delayedBaseProvider, baseBindingProvider,
                compositeProvider, pairProvider, graphTrackerProvider, graphChildProvider, 2
            )
        )
        val sessionProvider = CachedProvider.wrap(StaticProviders.SESSION)
        val extraProvider = CachedProvider.wrap(StaticProviders.EXTRA)
        val mainTaskProvider = CachedProvider.wrap(
            TaskFactory(
                module, graphProvider, taskProvider, pendingProvider, sharedProvider,
                sessionProvider, defaultProvider, extraProvider, derivedProvider, 1
            )
        )
        // A delayed provider may receive its delegate only once
        if (deferredProvider.delegate != null) {
            throw IllegalStateException()
        }
        deferredProvider.delegate = mainTaskProvider
        val serviceProvider = CachedProvider.wrap(
            ServiceFactory(
                lifecycleProvider, deferredProvider, sharedProvider, module, moduleProvider,
                defaultProvider, derivedProvider
            )
        )
        val resolvedProvider = CachedProvider.wrap(LinkedProvider(module, linkedProvider, serviceProvider, 1))
        if (pendingProvider.delegate != null) {
            throw IllegalStateException()
        }
        pendingProvider.delegate = resolvedProvider
        val secondModuleProvider = CachedProvider.wrap(ModuleProvider(module, 1))
        val finalTaskProvider = CachedProvider.wrap(
            TaskFactory(
                baseProvider, pendingProvider, deferredProvider, secondModuleProvider, graphProvider,
                sharedProvider, sessionProvider, defaultProvider, derivedProvider, 3
            )
        )
        val moduleFactoryProvider = CachedProvider.wrap(ModuleFactory(module, 20))
        target = CachedProvider.wrap(RootFactory(module, baseProvider, finalTaskProvider, moduleFactoryProvider))
    }

    constructor(layout: StepperLayout) : this(target = null, kind = 3) {
        target = layout.findViewById<View?>(R.id.ms_stepPagerOverlay)
        (target as View).setVisibility(View.VISIBLE)
        (target as View).setAlpha(0.0f)
        val contentOverlayBackground = layout.getContentOverlayBackground()
        // Resource id 0 means no background was set, so the view's background is left as it is.
        if (contentOverlayBackground != 0) {
            (target as View).setBackgroundResource(contentOverlayBackground)
        }
    }

    constructor(trackers: TrackerSet) : this(target = null, kind = 15) {
        val chargingController = TrackerController(trackers.chargingTracker as StateTracker, 0)
        val batteryController = TrackerController(trackers.batteryTracker as BatteryTracker)
        val storageController = TrackerController(trackers.storageTracker as StateTracker, 4)
        val networkTracker = trackers.networkTracker as StateTracker
        // The four network controllers share one tracker.
        val networkStateController = TrackerController(networkTracker, 2)
        val networkCapabilityController = TrackerController(networkTracker, 3)
        val typeController = NetworkTypeController(networkTracker)
        val flagController = NetworkFlagController(networkTracker)
        // The request controller exists only on API 28 and up. listOfNotNull then yields 8
        // controllers there and 7 below.
        val requestController = if (Build.VERSION.SDK_INT >= 28) {
            val context = trackers.context as Context
            val manager = context.getSystemService("connectivity") as ConnectivityManager
            NetworkRequestController(manager)
        } else {
            null
        }
        target = listOfNotNull<ConstraintController>(
            chargingController, batteryController, storageController, networkStateController,
            networkCapabilityController, typeController, flagController, requestController
        )
    }

    constructor(text: EditText) : this(target = null, kind = 18) {
        target = ViewWatcher(text)
    }

    override fun get(): Any? {
        when (kind) {
            1 -> {
                val packageName: String? = ((target as ValueProvider).get() as Context).packageName
                // Kind 1 rejects a null package name rather than returning it to callers that
                // expect non-null.
                if (packageName == null) {
                    throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
                }
                return packageName
            }

            else -> {
                val context = (target as ContextSource).context as Context
                return GraphFactory(context, KindFactory(24), KindFactory(23), 16)
            }
        }
    }

    override fun logDiagnostic() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun onInstallResult(resultCode: Int, data: Any?) {
        // An unlisted code, such as 9, is logged with an empty message.
        var message: String? = ""
        when (resultCode) {
            1 -> message = "RESULT_INSTALL_SUCCESS"

            2 -> message = "RESULT_ALREADY_INSTALLED"

            3 -> message = "RESULT_UNSUPPORTED_ART_VERSION"

            4 -> message = "RESULT_NOT_WRITABLE"

            5 -> message = "RESULT_DESIRED_FORMAT_UNSUPPORTED"

            6 -> message = "RESULT_BASELINE_PROFILE_NOT_FOUND"

            7 -> message = "RESULT_IO_EXCEPTION"

            8 -> message = "RESULT_PARSE_EXCEPTION"

            10 -> message = "RESULT_INSTALL_SKIP_FILE_SUCCESS"

            11 -> message = "RESULT_DELETE_SKIP_FILE_SUCCESS"
        }
        // Codes 6, 7 and 8 are failures, so they are logged as errors with data as the Throwable.
        if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
            Log.e("ProfileInstaller", message!!, data as Throwable?)
        } else {
            Log.d("ProfileInstaller", message!!)
        }
        (target as ProfileInstallReceiver).setResultCode(resultCode)
    }

    override fun getCount(): Int {
        // Left padding, the start of the range that getRemainingSpace ends.
        return (target as LayoutManagerImpl).getPaddingLeft()
    }

    override fun onApplyWindowInsets(
        view: View,
        insets: InsetsSnapshot
    ): InsetsSnapshot {
        val impl = insets.impl
        val coordinatorLayout = target as CoordinatorLayout
        // Work runs only when the insets actually change, which avoids a layout pass on repeated
        // dispatches.
        if (!Objects.equals(coordinatorLayout.mLastInsets, insets)) {
            coordinatorLayout.mLastInsets = insets
            val hasTopInset = insets.getTopInset() > 0
            coordinatorLayout.mDrawStatusBarBackground = hasTopInset
            // With no status-bar background and no view background there is nothing to draw, so
            // drawing is skipped.
            coordinatorLayout.setWillNotDraw(!hasTopInset && coordinatorLayout.background == null)
            if (!impl.isConsumed()) {
                val childCount = coordinatorLayout.childCount
                var i = 0
                while (true) {
                    if (i >= childCount) {
                        break
                    }
                    val childAt = coordinatorLayout.getChildAt(i)
                    if (childAt.getFitsSystemWindows() && (childAt.layoutParams as BehaviorLayoutParams).behavior != null && impl.isConsumed()) {
                        break
                    }
                    i++
                }
            }
            coordinatorLayout.requestLayout()
        }
        return insets
    }

    /**
     * Reads the raw slot and turns the FlowSymbols.NULL marker back into a Kotlin null.
     */
    fun getState(): StateNode? {
        val holder = target as StateHolder
        val nullSymbol = FlowSymbols.NULL
        val state = StateHolder.stateUpdater.get(holder)
        return (if (state === nullSymbol) null else state) as StateNode?
    }

    /**
     * Returns false without touching the view when the behavior rejects it. Otherwise the child is
     * moved one full width toward the dismiss side and hidden.
     */
    override fun canSwipeDismiss(child: View): Boolean {
        val behavior = target as SwipeDismissBehavior<*>
        if (!behavior.canSwipeDismissView(child)) {
            return false
        }
        val isRtl = child.getLayoutDirection() == 1
        val swipeDirection = behavior.swipeDirection
        // Direction 0 in RTL, or 1 in LTR, moves left. For example, width 300 in LTR with
        // direction 1 gives -300.
        val endDragStart =
            (if ((swipeDirection == 0 && isRtl) || (swipeDirection == 1 && !isRtl)) -1 else 1) * (child.getWidth() + 0)
        child.offsetLeftAndRight(endDragStart)
        child.setAlpha(0.0f)
        return true
    }

    /**
     * Lock-free state transition retried until compareAndSetState succeeds. Pending or sentinel
     * states are always replaced, a progress state is replaced only by a strictly higher level,
     * and a final state is never replaced. For example, current level 2 and new level 3 stores the
     * new state, while new level 2 keeps the current one. Any other stored type throws.
     */
    fun updateState(newState: StateNode) {
        val holder = target as StateHolder
        var prevValue: Any?
        var nextValue: Any?
        // Retry until the stored state is swapped without interference
        do {
            val nullSymbol = FlowSymbols.NULL
            prevValue = StateHolder.stateUpdater.get(holder)
            if (prevValue === nullSymbol) {
                prevValue = null
            }
            val current = prevValue as StateNode?
            val updated: StateNode? = when {
                current is PendingState || current == StateSentinel.INSTANCE -> newState
                current is ProgressState -> {
                    if (newState.level > current.level) {
                        newState
                    } else {
                        current
                    }
                }

                current is FinalState -> current
                else -> throw NoWhenBranchMatchedException()
            }
            // The holder stores FlowSymbols.NULL in place of null, so the expected value is mapped
            // back to it to match what was read.
            if (prevValue == null) {
                prevValue = nullSymbol
            }
            // A null result is stored as the symbol too, keeping null out of the holder.
            nextValue = updated ?: nullSymbol
        } while (!holder.compareAndSetState(prevValue, nextValue))
    }


    override fun getDecoratedLeft(child: View): Int {
        // Outer left edge including decoration and margin. For example, left 100, decor 8 and
        // margin 4 give 88.
        return (child.getLeft() - (child.getLayoutParams() as DecoratedLayoutParams).decorInsets.left) - (child.getLayoutParams() as DecoratedLayoutParams).leftMargin
    }

    override fun getViewAt(i: Int): View? {
        return (target as LayoutManagerImpl).getChildAt(i)
    }

    override fun onMenuChanged(menuBuilder: MenuBuilder) {
    }

    override fun getRemainingSpace(): Int {
        val layoutManager = target as LayoutManagerImpl
        // End of the usable width. For example, width 1080 with right padding 16 gives 1064.
        return layoutManager.width - layoutManager.getPaddingRight()
    }

    override fun getDecoratedRight(child: View): Int {
        // Outer right edge. For example, right 500, decor 8 and margin 4 give 512.
        return (child.getRight() + (child.getLayoutParams() as DecoratedLayoutParams).decorInsets.right) + (child.getLayoutParams() as DecoratedLayoutParams).rightMargin
    }

    override fun getRegistry(): Any? {
        when (kind) {
            22 -> {
                // Kind 22 wraps another dispatcher whose target is the context holder.
                val context = ((target as ProxyDispatcher).target as ContextHolder).context
                ("UID: [" + Process.myUid() + "]  PID: [" + Process.myPid() + "] ").plus("AppUpdateListenerRegistry")
                IntentFilter("com.google.android.play.core.install.ACTION_INSTALL_STATUS")
                val registry = AppUpdateListenerRegistry()
                HashSet<Any?>()
                context.applicationContext
                return registry
            }

            else -> return (target as ContextHolder).context
        }
    }

    override fun onSubMenuSelected(subMenuBuilder: MenuBuilder): Boolean {
        val overflowPresenter = target as OverflowPresenter
        // The presenter's own menu is not treated as a submenu selection.
        if (subMenuBuilder === overflowPresenter.menu) {
            return false
        }
        // The selected item id is recorded before forwarding. Without a callback the selection
        // reports false.
        overflowPresenter.selectedId =
            (subMenuBuilder as SubMenuBuilder).item.id
        val callback = overflowPresenter.callback
        if (callback != null) {
            return callback.onSubMenuSelected(subMenuBuilder)
        }
        return false
    }

    override fun onMenuClosed(menuBuilder: MenuBuilder, allMenusClosing: Boolean) {
        if (menuBuilder is SubMenuBuilder) {
            // Closing a submenu closes the whole menu tree from its root.
            menuBuilder.parentMenu.getRootMenu().close(false)
        }
        val callback = (target as OverflowPresenter).callback
        callback?.onMenuClosed(menuBuilder, allMenusClosing)
    }

    override fun onComplete(task: Task<Any?>) {
        val cc: CancellableContinuation<Any?> = target as CancellableContinuation<Any?>
        // An exception takes precedence over cancellation. A task cancelled without one cancels
        // the continuation with no cause.
        val exception = task.exception
        if (exception == null) {
            if (task.isCanceled()) {
                cc.cancel(null)
            } else {
                cc.resumeWith(
                    Result.success(
                        task.result
                    )
                )
            }
        } else {
            cc.resumeWith(Result.failure(exception))
        }
    }

    fun addMigration(migration: VersionMigration) {
        val migrations = migration.migrations
        val bVar = migration.destinationVersion
        @Suppress("UNCHECKED_CAST")
        val treeMap = (target as LinkedHashMap<Int, TreeMap<Int, VersionMigration>>).getOrPut(
            migrations
        ) { TreeMap() }
        // A second migration for the same pair replaces the first, after a warning.
        if (treeMap.containsKey(bVar)) {
            Log.w("ROOM", "Overriding migration " + treeMap.get(bVar) + " with " + migration)
        }
        treeMap[bVar] = migration
    }

    fun removeViewAt(i: Int) {
        val recyclerView = target as RecyclerView
        val viewCast = recyclerView.getChildAt(i)
        if (viewCast != null) {
            RecyclerView.M(viewCast)
            // The animation is cleared before removal so it does not keep running on a detached
            // view.
            viewCast.clearAnimation()
        }
        recyclerView.removeViewAt(i)
    }
