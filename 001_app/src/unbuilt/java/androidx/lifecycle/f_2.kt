/*
 * Puts three kinds of lifecycle handling behind one LifecycleEventObserver, and h, chosen by the
 * constructor, decides which branch onStateChanged runs. With h 0 it wraps an EmojiLoadObserver,
 * schedules a delayed LoadRunnable on resume and forwards every event to an optional delegate.
 * With h 1 it waits for ON_START, then unregisters itself and calls consume on a SavedStateHolder.
 * With h 2 it looks up per-class handler lists and passes each event to the list for that event
 * and to the ON_ANY list.
 */
package androidx.lifecycle

import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.emoji2.text.EmojiCompatInitializer
import emojiinit.AsyncHandlers
import emojiinit.EmojiLoadObserver
import emojiinit.LoadRunnable
import recreation.SavedStateHolder

class f_2 : LifecycleEventObserver {

    /**
     * Branch selector, 0, 1 or 2, set only by the constructors.
     */
    @JvmField
    val h: Int
    @JvmField
    val i: Any
    @JvmField
    val j: Any?

    constructor(observer: EmojiLoadObserver, delegate: LifecycleEventObserver?) {
        h = 0
        i = observer
        j = delegate
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (h) {
            0 -> {
                val observer = i as EmojiLoadObserver
                // Only the resume callback does any work; the others are no-ops.
                when (event) {
                    Lifecycle.Event.ON_CREATE -> {}
                    Lifecycle.Event.ON_START -> {}
                    // The load runs 500 ms after resume on the main looper. The wrapped observer
                    // then removes itself from its lifecycle so later resumes do not post it
                    // again.
                    Lifecycle.Event.ON_RESUME -> {
                        val initializer: EmojiCompatInitializer = observer.initializer
                        (if (Build.VERSION.SDK_INT >= 28) AsyncHandlers.create(Looper.getMainLooper())
                        else Handler(Looper.getMainLooper())).postDelayed(LoadRunnable(0), 500L)
                        observer.lifecycle.removeObserver(observer)
                    }
                    Lifecycle.Event.ON_PAUSE -> {}
                    Lifecycle.Event.ON_STOP -> {}
                    Lifecycle.Event.ON_DESTROY -> {}
                    Lifecycle.Event.ON_ANY -> throw IllegalArgumentException("ON_ANY must not been send by anybody")
                }
                // The delegate sees every event, including those ignored above, after this
                // observer's own handling.
                val delegate = j as LifecycleEventObserver?
                if (delegate != null) {
                    delegate.onStateChanged(source, event)
                }
            }
            1 -> {
                // Unregisters before consume, so the holder is consumed on the first ON_START
                // only.
                if (event == Lifecycle.Event.ON_START) {
                    (i as Lifecycle).removeObserver(this)
                    (j as SavedStateHolder).consume()
                }
            }
            else -> {
                val handlers = (j as b_2).a
                val target = i
                b_2.a(handlers[event] as List<*>?, source, event, target)
                // The event-specific list is handled first and the ON_ANY list second, each with
                // the original event.
                b_2.a(handlers[Lifecycle.Event.ON_ANY] as List<*>?, source, event, target)
            }
        }
    }

    constructor(observer: u_2) {
        h = 2
        i = observer
        val cache = d_2.c
        val type = observer.javaClass
        // Reuses the entry cached for the observer's class, and calls cache.a to build one only
        // when none is stored.
        val info = cache.a[type] as b_2?
        j = info ?: cache.a(type, null)
    }

    constructor(lifecycle: Lifecycle, holder: SavedStateHolder) {
        h = 1
        i = lifecycle
        j = holder
    }
}
