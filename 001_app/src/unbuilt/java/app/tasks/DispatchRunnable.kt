// Branches of app.tasks.DispatchRunnable that no job reaches: library internals (SplitCompat / Play Core
// asset packs, LiveData, ViewPager, job runner, fast scroller, StaggeredGridLayoutManager, toolbar menu,
// DrawerLayout, TextInputLayout, BottomSheetBehavior, list popup, auto-scroll, preferences, executor
// wrapper) and their constructors, helper and imports, kept out of the build. Moved verbatim from
// 001_app/src/main/java/app/tasks/DispatchRunnable.kt, in original order.

package app.tasks

import app.util.ReceiverDefaults
import app.util.StateUpdate
import app.util.WindowViewHelper
import android.content.Context
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.d0_2
import androidx.lifecycle.j0_2
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.viewpager.widget.ViewPager
import appbar.CallbackActionBar
import autoscroll.ListAutoScroller
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.google.android.play.core.assetpacks.bn
import dialog.ProgressTask
import drawer.DrawerDragCallback
import drawer.DrawerParams
import jobs.JobRunner
import jobs.QueuedJob
import jobutil.JobLogging
import listeners.SwitchListener
import listview.PopupListView
import logs.LogHelper
import menu.BatchingMenu
import packs.InstalledPackSync
import packs.PackAssetLocation
import packs.PackListenerRegistry
import packs.PackService
import packs.PackStorage
import prefs.DeferredSyncer
import prefs.DeferredUpdater
import prefs.SettingsListFragment
import scrollbar.FadingScrollBar
import sheet.SheetSettler
import splits.SplitInstaller
import views.ViewSupport
import java.io.File
import java.io.IOException
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor
import java.util.logging.Level
	/**
	 * Stores the helper as the target with code 1, so run calls dispatchUpdate on it.
	 */
	constructor(helper: WindowViewHelper, update: StateUpdate, code: Int, extra: Int) : this(helper, 1)

	/**
	 * Stores the registry as the target with code 15, which selects the listener branch in run.
	 */
	constructor(registry: PackListenerRegistry, source: bn) : this(registry, 15)

	/**
	 * Reached from code 24. The shared helper is created at most once under the class lock.
	 * alwaysOn is then set and the receiver updated under the instance's own lock, so callers on
	 * other threads do not interleave the two steps. A SecurityException from this work is logged
	 * instead of thrown.
	 */
	private fun keepReceiverAlwaysOn() {
		val context = target as Context
		val reference = SplitInstaller.reference
		try {
			val windowViewHelper: WindowViewHelper
			synchronized(WindowViewHelper::class.java) {
				if (WindowViewHelper.instance == null) {
					val defaults = ReceiverDefaults.INSTANCE
					WindowViewHelper.instance = WindowViewHelper(context)
				}
				windowViewHelper = WindowViewHelper.instance!!
			}
			synchronized(windowViewHelper) {
				windowViewHelper.alwaysOn = true
				windowViewHelper.updateReceiver()
			}
		} catch (unused: SecurityException) {
			Log.e("SplitCompat", "Failed to set broadcast receiver to always on.")
		}
	}

			0 -> (target as DragTracker).setState(0)
			1 -> (target as WindowViewHelper).dispatchUpdate()
			2 -> {
				val target = target as d0_2
				val obj: Any?
				synchronized(target.a) {
					obj = target.f
					target.f = d0_2.k
				}
				target.h(obj)
			}
			3 -> {
				val target = target as ViewPager
				target.setScrollState(0)
				target.p()
			}
			/**
			 * Drains jobs until awaitNextJob returns null. Each job is taken under the runner's
			 * lock but run outside it, so other threads can enqueue meanwhile. nanoTime is only
			 * read when FINE logging is enabled; otherwise it stays -1 and no timing is logged.
			 */
			4 -> {
				while (true) {
					val target = target as JobRunner
					val job: QueuedJob?
					synchronized(target) {
						job = target.awaitNextJob()
					}
					if (job == null) {
						return
					}
					val queue = job.queue!!
					val target2 = this.target as JobRunner
					val isLoggable = JobRunner.logger.isLoggable(Level.FINE)
					var nanoTime: Long
					if (isLoggable) {
						nanoTime = System.nanoTime()
						JobLogging.log(job, queue, "starting")
					} else {
						nanoTime = -1
					}
					try {
						JobRunner.runJob(target2, job)
					} catch (e: Throwable) {
						try {
							// Hand the loop to another thread before rethrowing.
							(target2.backend.executor as ThreadPoolExecutor).execute(this)
							throw e
						} finally {
							// The failure duration is logged in the finally block, after the loop
							// has been handed to the executor and just as the original throwable
							// leaves.
							if (isLoggable) {
								JobLogging.log(job, queue, "failed a run in " + JobLogging.formatDuration(System.nanoTime() - nanoTime))
							}
						}
					}
					if (isLoggable) {
						JobLogging.log(job, queue, "finished run in " + JobLogging.formatDuration(System.nanoTime() - nanoTime))
					}
				}
			}
			/**
			 * Only states 1 and 2 start a fade. State 1 cancels the running animation first, state
			 * 2 fades directly, and any other state returns. The fade runs from the current
			 * animated value to 0 over 500 ms and marks state 3. For example, a bar at 0.6 drops
			 * to 0 in half a second.
			 */
			5 -> {
				val target = target as FadingScrollBar
				val valueAnimator = target.fadeAnimator
				val i = target.animationState
				if (i != 1) {
					if (i != 2) {
						return
					}
				} else {
					valueAnimator.cancel()
				}
				target.animationState = 3
				valueAnimator.setFloatValues(valueAnimator.animatedValue as Float, 0.0f)
				valueAnimator.setDuration(500L)
				valueAnimator.start()
			}
			6 -> (target as StaggeredGridLayoutManager).D0()
			/**
			 * Change dispatch on a batching menu is paused while the menu is cleared and rebuilt.
			 * The finally block resumes it even if a callback throws. If the callback declines
			 * either creating or preparing panel 0, the menu is left empty.
			 */
			7 -> {
				val target = target as CallbackActionBar
				val supportActionBar = target.windowCallback
				val menu = target.obtainMenu()
				val batchingMenu = menu as? BatchingMenu
				if (batchingMenu != null) {
					batchingMenu.stopDispatchingChanges()
				}
				try {
					menu.clear()
					if (!supportActionBar.onCreatePanelMenu(0, menu) || !supportActionBar.onPreparePanel(0, null, menu)) {
						menu.clear()
					}
				} finally {
					if (batchingMenu != null) {
						batchingMenu.startDispatchingChanges()
					}
				}
			}
			/**
			 * Gravity 3 is the left edge and 5 the right. The peek position leaves edgeSize pixels
			 * of the drawer on screen. A left drawer 300 wide with edgeSize 20 targets left =
			 * -280, and on a 1080-wide layout a right drawer targets 1060.
			 */
			8 -> {
				val target = target as DrawerDragCallback
				val drawerLayout = target.drawer
				val edgeSize = target.dragHelper.edgeSize
				val gravity = target.gravity
				val isLeft = gravity == 3
				val drawerView: View?
				val targetLeft: Int
				if (isLeft) {
					val leftDrawer = drawerLayout.f(3)
					targetLeft = edgeSize + (if (leftDrawer != null) -leftDrawer.width else 0)
					drawerView = leftDrawer
				} else {
					val rightDrawer = drawerLayout.f(5)
					targetLeft = drawerLayout.width - edgeSize
					drawerView = rightDrawer
				}
				// Slides only when the drawer is still further off screen than the peek position,
				// so a drawer already at or past that position is left where it is.
				if (drawerView != null && (isLeft && drawerView.left < targetLeft || !isLeft && drawerView.left > targetLeft) && drawerLayout.i(drawerView) == 0) {
					val layoutParams = drawerView.layoutParams as DrawerParams
					target.dragHelper.slideViewTo(drawerView, targetLeft, drawerView.top)
					layoutParams.isPeeking = true
					drawerLayout.invalidate()
					val otherDrawer = drawerLayout.f(if (gravity == 3) 5 else 3)
					if (otherDrawer != null) {
						drawerLayout.c(otherDrawer, true)
					}
					if (!drawerLayout.y) {
						// Cancel any touch the children are tracking.
						val uptimeMillis = SystemClock.uptimeMillis()
						// One ACTION_CANCEL event (action 3) is reused for every child and
						// recycled after the loop.
						val obtain = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0)
						val childCount = drawerLayout.childCount
						for (i3 in 0 until childCount) {
							drawerLayout.getChildAt(i3).dispatchTouchEvent(obtain)
						}
						obtain.recycle()
						drawerLayout.y = true
					}
				}
			}
			9 -> {
				val textInputEndIconView = (target as TextInputLayout).j.n
				textInputEndIconView.performClick()
				textInputEndIconView.jumpDrawablesToCurrentState()
			}
			/**
			 * Does nothing once the task is cancelled. Any Throwable from show is logged and
			 * swallowed, so the branch never throws.
			 */
			10 -> {
				val target = target as ProgressTask
				if (!target.cancelled) {
					try {
						target.dialog.show()
					} catch (e: Throwable) {
						val flags = ProgressTask.flags
						Log.e("n6.b", "onPreExecute() - show dialog: $e")
					}
				}
			}
			/**
			 * posted is cleared first so a later request can post this runnable again. While the
			 * drag helper reports it is still settling, continueSettlingTo is called again with
			 * the same target state.
			 */
			11 -> {
				val target = target as SheetSettler
				target.posted = false
				val behavior = target.behavior as BottomSheetBehavior<*>
				val dragHelper = behavior.V
				if (dragHelper != null && dragHelper.continueSettling()) {
					target.continueSettlingTo(target.targetState)
				} else if (behavior.U == 2) {
					behavior.H(target.targetState)
				}
			}
			12 -> {
				val target = target as PopupListView
				target.hoverResolver = null
				target.drawableStateChanged()
			}
			13 -> (target as Toolbar).w()
			15 -> {
				val target = target as PackListenerRegistry
				synchronized(target) {
					for (listener in HashSet(target.listeners)) {
						if (listener == null) {
							throw NullPointerException()
						}
						throw ClassCastException()
					}
				}
			}
			/**
			 * Builds a location for each pack directory that resolves to a path containing an
			 * assets directory. Packs without one are skipped. An IOException ends the scan but
			 * keeps the packs already collected.
			 */
			16 -> {
				val target = target as InstalledPackSync
				val executorProvider = target.executorProvider
				val service = target.serviceProvider.get() as PackService
				val storage = target.storage
				val versions = HashMap<String, Long>()
				val logger = PackStorage.logger
				val locations = HashMap<String, PackAssetLocation>()
				try {
					val packDirectories = storage.listPackDirectories()
					val size = packDirectories.size
					for (index in 0 until size) {
						val file = packDirectories[index] as File
						val packPath = storage.resolvePackPath(file.name)
						val location: PackAssetLocation?
						if (packPath != null) {
							val assetsDirectory = File(packPath, "assets")
							if (assetsDirectory.isDirectory) {
								val canonicalPath = assetsDirectory.canonicalPath
								location = PackAssetLocation(packPath, canonicalPath)
							} else {
								logger.error("Failed to find assets directory: %s", assetsDirectory)
								location = null
							}
						} else {
							location = null
						}
						if (location != null) {
							locations[file.name] = location
						}
					}
				} catch (e: IOException) {
					logger.error("Could not process directory while scanning installed packs: %s", e)
				}
				// Each pack's version is read in two steps: the newest entry under the pack
				// directory, then the newest entry inside that version directory. For pack foo, if
				// the first read gives 3, the stored value is read from foo/3 under the packs
				// directory.
				for (name in locations.keys) {
					val version = PackStorage.latestVersion(File(storage.packsDirectory(), name)).toInt()
					versions[name] = PackStorage.latestVersion(File(File(storage.packsDirectory(), name), version.toString()))
				}
				// Success and failure listeners each run on an executor taken from the provider,
				// with one get call per listener.
				service.syncVersions(versions)
					.addOnSuccessListener(executorProvider.get() as Executor, j0_2(storage, 20))
					.addOnFailureListener(executorProvider.get() as Executor, SwitchListener(27))
			}
			/**
			 * Exceptions from the wrapped runnable are logged instead of thrown. Errors are not
			 * caught and still propagate.
			 */
			17 -> {
				try {
					(target as Runnable).run()
				} catch (exception: Exception) {
					LogHelper.logError("Executor", "Background execution failure.", exception)
				}
			}
			19 -> {
				val target = target as ListAutoScroller
				val recyclerView1 = target.listView
				val scroller = target.scroller
				// Runs one frame of auto-scroll while animating and reposts itself with
				// postOnAnimation after each scroll. Once animating is false, the chain of frames
				// ends.
				if (target.animating) {
					// A pending reset restarts the scroller's clock at the current time, with no
					// stop time and stopValue 0.5.
					if (target.needsReset) {
						target.needsReset = false
						val currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis()
						scroller.startTime = currentAnimationTimeMillis
						scroller.stopTime = -1L
						scroller.deltaTime = currentAnimationTimeMillis
						scroller.stopValue = 0.5f
					}
					// Stops when the ramp-down period after stopTime has fully elapsed, or when
					// shouldAnimate declines.
					if ((scroller.stopTime > 0L && AnimationUtils.currentAnimationTimeMillis() > scroller.stopTime + scroller.rampDownDuration) || !target.shouldAnimate()) {
						target.animating = false
					} else {
						// A single cancel event (action 3) is fed to the list before the first
						// scroll after needsCancel was set.
						if (target.needsCancel) {
							target.needsCancel = false
							val uptimeMillis2 = SystemClock.uptimeMillis()
							val obtain2 = MotionEvent.obtain(uptimeMillis2, uptimeMillis2, 3, 0.0f, 0.0f, 0)
							recyclerView1.onTouchEvent(obtain2)
							obtain2.recycle()
						}
						if (scroller.deltaTime == 0L) {
							throw RuntimeException("Cannot compute scroll delta before calling start()")
						}
						val currentAnimationTimeMillis2 = AnimationUtils.currentAnimationTimeMillis()
						val value = scroller.valueAt(currentAnimationTimeMillis2)
						val elapsed = currentAnimationTimeMillis2 - scroller.deltaTime
						scroller.deltaTime = currentAnimationTimeMillis2
						// The factor 4v - 4v² peaks at 1 when v is 0.5 and is 0 at v = 0 or 1.
						// With 16 ms elapsed, v = 0.5 and velocity 2, the list scrolls 32 pixels.
						val delta = (elapsed * (value * 4.0f + -4.0f * value * value) * scroller.velocity).toInt()
						target.targetList.scrollListBy(delta)
						val displayList = ViewSupport.animatorMap
						recyclerView1.postOnAnimation(this)
					}
				}
			}
			20 -> (target as DeferredSyncer).sync()
			21 -> {
				val target = target as SettingsListFragment
				val recyclerView2 = target.list
				recyclerView2.focusableViewAvailable(recyclerView2)
			}
			22 -> {
				// Locks on this runnable, not on the group.
				synchronized(this) {
					(target as PreferenceGroup).U.clear()
				}
			}
			23 -> (target as DeferredUpdater).update()
			24 -> keepReceiverAlwaysOn()
			else -> try {
				(target as SplitInstaller).storage.cleanup()
			} catch (e: Exception) {
				// Any exception from storage cleanup is logged, not thrown.
				Log.e("SplitCompat", "Failed to cleanup splitcompat storage", e)
			}
