// Branches of app.delegates.RoleDelegate that no job reaches: library internals (WebView support,
// AppCompat/Toolbar/ActionMenuView, Material AppBarLayout/NavigationView, RecyclerView, NestedScrollView,
// OkHttp headers, datatransport), kept out of the build. Also here: the Room-internal body of write()
// (now a suspend DAO call) and the Lifecycle.coroutineScope getter that n() had inlined (now
// lifecycleScope). Moved verbatim from 001_app/src/main/java/app/delegates/RoleDelegate.kt, in original order.

package app.delegates

import a.a_2
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MenuItem
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.s0_2
import androidx.lifecycle.j0_2
import androidx.lifecycle.p_2
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationView
import dao.AppDaoTask
import g2.m0
import g2.m1_2
import g2.n0_2
import h.d0_2
import h.k0_2
import m.d_2
import n.e2_2
import n.h3_2
import n.t2_2
import org.chromium.support_lib_boundary.IsomorphicObjectBoundaryInterface
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.ProfileStoreBoundaryInterface
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import delivery.a0_2
import r0.t_2
import r0.u0_2
import r0.z1
import z8.s_2
import java.lang.reflect.InvocationHandler
import java.util.Objects
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

        /**
         * Each override below casts target to the type its role needs, so calling a method under a
         * role whose target has another type fails with ClassCastException instead of returning a
         * default.
         */
        WebMessageListenerBoundaryInterface,
        w3.b_2,
        c3.b_2,
        o_2,
        m1_2,
        h.a_2,
        h3_2,
        t_2,
        e2_2,
        m.j_2,
        n4.b_2,
        p5.c_2,
        t2_2,
        r5.g_2,
        r0.j_2 {

    companion object {
        @JvmField
        var sharedInstance: RoleDelegate? = null
    }

            // no target for this role
            6 -> {}
            // Role 11 keeps a plain Any as target, so none of the overrides that cast target can
            // be used under it.
            11 -> {
                target = Any()
                Handler(Looper.getMainLooper(), h5.e_2(this))
            }
            // Role 23 wraps this delegate itself, so the target refers back to its owner.
            23 -> {
                target = s0.h_2(this)
            }
            // Role 28 holds the alternating name/value list that build, get, removeAll, addLine
            // and add work on; a capacity of 20 fits ten pairs before the list grows.
            28 -> {
                target = ArrayList<String>(20)
            }
            else -> {
                // All remaining roles start with an empty AtomicReference, where null means
                // nothing has been stored yet.
                target = AtomicReference<Any?>(null)
            }

    // Builds the target from the TextView through m1.g_2 and selects role 14.
    constructor(view: TextView) : this(m1.g_2(view), 14)

    // Role 3 wraps an executor with no core threads, no thread limit and a SynchronousQueue: each
    // task goes straight to an idle thread or a newly created one, and threads left idle for 60
    // seconds end, so the pool shrinks to zero when unused.
    constructor(threadFactory: a9.b_2) : this(
        ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, SynchronousQueue<Runnable>(), threadFactory),
        3
    )

    // Copies the role-28 list into a new array, with names and values still alternating, e.g. [a,
    // 1, b, 2]; later changes to the list do not reach the array given to s_2.
    fun build(): s_2 {
        return s_2((target as ArrayList<String>).toTypedArray())
    }

    // Always null for every id, as findFocus is for every focus value, and performAction always
    // reports the action as not handled.
    fun createAccessibilityNodeInfo(virtualViewId: Int): s0.g_2? {
        return null
    }

    fun findFocus(focus: Int): s0.g_2? {
        return null
    }

    // Names and values are stored alternately; the last match wins.
    fun get(name: String): String? {
        val namesAndValues = target as ArrayList<*>
        // Walks the name slots from the last pair backwards in steps of 2: for six entries it
        // checks indexes 4, 2 and 0, and for an empty list the range is empty, so the result is
        // null. Names compare without case, so 'Host' finds 'host'.
        for (index in namesAndValues.size - 2 downTo 0 step 2) {
            if (name.equals(namesAndValues[index] as String, ignoreCase = true)) {
                return namesAndValues[index + 1] as String
            }
        }
        return null
    }

    fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
        return false
    }

    fun removeAll(name: String) {
        val namesAndValues = target as ArrayList<*>
        var index = 0
        while (index < namesAndValues.size) {
            if (name.equals(namesAndValues[index] as String, ignoreCase = true)) {
                // Both removals use the same index because the first one shifts the value into
                // that slot.
                namesAndValues.removeAt(index)
                namesAndValues.removeAt(index)
                // Cancels the += 2 below so that the pair that slid into this index is checked
                // too: removing 'a' from [a, 1, A, 2, b, 3] drops both matching pairs and leaves
                // [b, 3].
                index -= 2
            }
            index += 2
        }
    }

        o5.b_2.G(appDao.database, false, true, AppDaoTask(appDao, entity, 0))
    // Role 20 reaches through a nested RoleDelegate to field a of its a6.b_2 target and wraps that
    // value in a0_2; every other role returns field a of its own a6.b_2 target, unwrapped.
    override fun a(): Any? {
        return when (role) {
            20 -> {
                val context = ((target as RoleDelegate).target as a6.b_2).a
                a0_2(context)
            }
            else -> (target as a6.b_2).a
        }
    }

    override fun c(menu: m.l_2, item: m.n_2) {
        val popup = target as m.f_2
        val handler = popup.m_3
        // Clears every pending callback and message on the popup's handler, not only the ones for
        // this menu, before scheduling a new one.
        handler.removeCallbacksAndMessages(null)
        val menuInfos = popup.o
        val size = menuInfos.size
        var index = 0
        // Linear identity search for the entry whose b is this menu; index ends as -1 when nothing
        // matches, and then nothing is scheduled.
        while (true) {
            if (index >= size) {
                index = -1
                break
            }
            if (menu === (menuInfos[index] as m.e_2).b) {
                break
            }
            index++
        }
        if (index == -1) {
            return
        }
        // Steps to the following entry; when menu was the last one, e.g. index 2 of 3 entries,
        // nextInfo becomes null and that null is passed on.
        index++
        val nextInfo = if (index < menuInfos.size) menuInfos[index] as m.e_2 else null
        // Posts the d_2 runnable 200 ms ahead on the uptime clock with menu as its token, which
        // lets h() cancel exactly this posting.
        handler.postAtTime(d_2(this, nextInfo, item, menu), menu, SystemClock.uptimeMillis() + 200L)
    }

    // The factory's result goes through r9.b_2.i with the interface class and is then cast;
    // getProfileStore and getStatics follow the same pattern.
    override fun createWebView(view: WebView): WebViewProviderBoundaryInterface {
        return r9.b_2.i(
            WebViewProviderBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).createWebView(view)
        ) as WebViewProviderBoundaryInterface
    }

    // B() is called before field v is read; the result is true only when v exists and bit value 4
    // of o() is set, e.g. o() = 6 gives true and o() = 3 gives false.
    override fun d(): Boolean {
        val delegate = target as d0_2
        delegate.B()
        val actionBar = delegate.v
        return actionBar != null && (actionBar.o() and 4) != 0
    }

    // The view's top minus the top of rect b in its layout params minus the top margin: top 100,
    // b.top 8 and topMargin 12 give 80. The first cast only compiles because n0_2 is a
    // MarginLayoutParams.
    override fun e(view: View): Int {
        val layoutParams: ViewGroup.MarginLayoutParams = view.layoutParams as n0_2
        return view.top - (view.layoutParams as n0_2).b.top - layoutParams.topMargin
    }

    // Role 15 forwards only to the ActionMenuView's C callback, if one is set; every other role
    // treats target as a Toolbar.
    override fun f(menu: m.l_2) {
        when (role) {
            15 -> {
                val callback = (target as ActionMenuView).C
                callback?.f(menu)
            }
            else -> {
                val toolbar = target as Toolbar
                val presenter = toolbar.h.A
                // Providers hear about the menu only when there is no presenter or its i() returns
                // false.
                if (presenter == null || !presenter.i()) {
                    // A CopyOnWriteArrayList iterates over a snapshot, so providers added or
                    // removed during the loop do not change this pass.
                    for (provider in toolbar.N.j as CopyOnWriteArrayList<s0_2>) {
                        provider.a.s(menu)
                    }
                }
                // The V callback runs in every case, after the providers.
                val menuCallback = toolbar.V
                menuCallback?.f(menu)
            }
        }
    }

    override fun g(): Context {
        return (target as d0_2).y()
    }

    // Reads the Context from the i7.a_2 provider on each call and builds a new b4.k_2 with the
    // static schema version and the fixed name, so nothing is cached here.
    override fun get(): Any {
        val context = (target as i7.a_2).get() as Context
        val schemaVersion: Int = b4.k_2.k
        return b4.k_2(context, schemaVersion, "com.google.android.datatransport.events")
    }

    override fun getProfileStore(): ProfileStoreBoundaryInterface {
        return r9.b_2.i(
            ProfileStoreBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).getProfileStore()
        ) as ProfileStoreBoundaryInterface
    }

    override fun getStatics(): StaticsBoundaryInterface {
        return r9.b_2.i(
            StaticsBoundaryInterface::class.java,
            (target as WebViewProviderFactoryBoundaryInterface).getStatics()
        ) as StaticsBoundaryInterface
    }

    // A fixed list of two feature names that does not depend on the wrapped factory; l() is the
    // method that asks the factory.
    override fun getSupportedFeatures(): Array<String> {
        return arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER")
    }

    // Removes only callbacks posted with this menu as token, such as the one c() schedules, and
    // leaves the others on the handler.
    override fun h(menu: m.l_2, item: MenuItem) {
        (target as m.f_2).m_3.removeCallbacksAndMessages(menu)
    }

    override fun j(): Int {
        return (target as m0).F()
    }

    // Only role 15 can consume a click; every other role returns false.
    override fun k(menu: m.l_2, item: MenuItem): Boolean {
        return when (role) {
            15 -> {
                val listener = (target as ActionMenuView).H
                var handled = false
                // Without an H listener the click stays unhandled.
                if (listener != null) {
                    val toolbar = (listener as a5.e_2).i as Toolbar
                    // Providers are asked in order, and the first whose o(item) returns true
                    // consumes the click; only when none does is the Toolbar's P delegate asked,
                    // through its k0_2 target with 0 as the first argument.
                    val iterator = (toolbar.N.j as CopyOnWriteArrayList<*>).iterator()
                    var consumed = false
                    while (true) {
                        if (!iterator.hasNext()) {
                            val itemClickListener = toolbar.P
                            consumed = if (itemClickListener != null) {
                                ((itemClickListener as RoleDelegate).target as k0_2).b.onMenuItemSelected(0, item)
                            } else {
                                false
                            }
                            break
                        }
                        if ((iterator.next() as s0_2).a.o(item)) {
                            consumed = true
                            break
                        }
                    }
                    // handled mirrors consumed, so the result is true only when a provider or P
                    // accepted the item.
                    if (consumed) {
                        handled = true
                    }
                    return handled
                }
                handled
            }
            else -> false
        }
    }

    override fun l(): Array<String> {
        return (target as WebViewProviderFactoryBoundaryInterface).getSupportedFeatures()
    }

    // Role 12 handles an AppBarLayout and returns the insets unchanged; every other role treats
    // target as a NavigationView and returns impl.c().
    override fun m(view: View, insets: z1): z1 {
        return when (role) {
            12 -> {
                val appBarLayout = target as AppBarLayout
                // Insets are kept only while the layout fits system windows; otherwise null is
                // stored, so turning fitsSystemWindows off clears earlier insets on the next pass.
                val newInsets: z1? = if (appBarLayout.getFitsSystemWindows()) {
                    insets
                } else {
                    null
                }
                // Objects.equals covers the null case, and the draw flag and relayout change only
                // when the stored value actually changes.
                if (!Objects.equals(appBarLayout.n, newInsets)) {
                    appBarLayout.n = newInsets
                    // Drawing stays enabled only when D is set and the top inset is positive.
                    appBarLayout.setWillNotDraw(!(appBarLayout.D != null && appBarLayout.getTopInset() > 0))
                    appBarLayout.requestLayout()
                }
                insets
            }
            else -> {
                val navigationView = target as NavigationView
                // The Rect is created lazily on the first insets and reused afterwards.
                if (navigationView.i == null) {
                    navigationView.i = Rect()
                }
                val insetsRect = navigationView.i
                val left = insets.b()
                val impl = insets.a
                insetsRect.set(left, insets.d(), insets.c(), insets.a())
                val presenter = navigationView.p
                val topInset = insets.d()
                // The header's top padding is rewritten only when d() changes: it is 0 whenever
                // presenter.i has children or E is false, and equals that value otherwise.
                if (presenter.G != topInset) {
                    presenter.G = topInset
                    val headerPaddingTop = if (presenter.i.childCount > 0 || !presenter.E) 0 else presenter.G
                    val header = presenter.h
                    header.setPadding(0, headerPaddingTop, 0, header.paddingBottom)
                }
                val header = presenter.h
                // The bottom padding is updated on every call, independent of the check above.
                header.setPadding(0, header.paddingTop, 0, insets.a())
                u0_2.b(presenter.i, insets)
                // Drawing is skipped when impl.j() is j0.c_2.e or when h is null.
                navigationView.setWillNotDraw(impl.j() == j0.c_2.e || navigationView.h == null)
                navigationView.postInvalidateOnAnimation()
                impl.c()
            }
        }
    }

        // The first reader publishes a scope into the holder's AtomicReference, and later readers
        // reuse it.
        val lifecycle = lockDelegate.h_3
        val scopeHolder = lifecycle.a
        var scope: androidx.lifecycle.q?
        // Reuse the lifecycle's stored scope, or create and publish one
        loop@ while (true) {
            scope = (scopeHolder.target as AtomicReference<*>).get() as androidx.lifecycle.q?
            if (scope != null) {
                break
            }
            val job = h8.y_2.d()
            val context = a_2.N(job, m8.o_2.a.l)
            scope = androidx.lifecycle.q(lifecycle, context)
            val reference = scopeHolder.target as AtomicReference<Any?>
            // If another thread stored its scope first, this loop ends because the reference is no
            // longer null; the scope built here is dropped without being used, and the outer loop
            // reads and reuses the stored one.
            do {
                // compareAndSet from null lets only one thread's scope be stored, and only that
                // thread launches the p_2 block, so the launch happens once per reference.
                if (reference.compareAndSet(null, scope)) {
                    h8.y_2.q(scope, m8.o_2.a.l, null, p_2(scope, null, 0), 2)
                    break@loop
                }
            } while (reference.get() == null)
        }
    // Field o minus C() of the m0 target, e.g. o = 500 and C() = 40 give 460.
    override fun o(): Int {
        val layoutManager = target as m0
        return layoutManager.o - layoutManager.C()
    }

    override fun onPostMessage(
        view: WebView,
        message: InvocationHandler,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: InvocationHandler
    ) {
        // Only messages whose payload can be read reach the c3.d_2 target; the rest are dropped
        // without any signal.
        val webMessage = r9.b_2.i(WebMessageBoundaryInterface::class.java, message) as WebMessageBoundaryInterface
        val ports = webMessage.getPorts()
        val messagePorts = arrayOfNulls<j0_2>(ports.size)
        for (index in ports.indices) {
            val portHandler = ports[index]
            val messagePort = j0_2(5, '\u0000')
            messagePort.i = r9.b_2.i(WebMessagePortBoundaryInterface::class.java, portHandler) as WebMessagePortBoundaryInterface
            messagePorts[index] = messagePort
        }
        val payloadMessage: c3.c_2?
        if (m_2.a.b()) {
            val payload = r9.b_2.i(
                WebMessagePayloadBoundaryInterface::class.java,
                webMessage.getMessagePayload()
            ) as WebMessagePayloadBoundaryInterface
            val type = payload.getType()
            if (type != 0) {
                if (type != 1) {
                    payloadMessage = null
                } else {
                    val asArrayBuffer = payload.getAsArrayBuffer()
                    payloadMessage = c3.c_2(asArrayBuffer)
                }
            } else {
                val asString = payload.getAsString()
                payloadMessage = c3.c_2(asString)
            }
        } else {
            val data = webMessage.getData()
            payloadMessage = c3.c_2(data)
        }
        if (payloadMessage != null) {
            val proxy: IsomorphicObjectBoundaryInterface = r9.b_2.i(
                JsReplyProxyBoundaryInterface::class.java,
                replyProxy
            ) as JsReplyProxyBoundaryInterface
            val peer = proxy.getOrCreatePeer(com.google.firebase.crashlytics.internal.common.i(proxy, 3)) as g_2
            (target as c3.d_2).onPostMessage(view, payloadMessage, sourceOrigin, isMainFrame, peer)
        }
    }

    // Reads one theme attribute, homeAsUpIndicator, from the y() context and takes its drawable
    // from index 0 before calling u() on the result.
    override fun p(): Drawable? {
        val typedArray = a4.d_2.n((target as d0_2).y(), null, intArrayOf(R.attr.homeAsUpIndicator))
        val drawable = typedArray.i(0)
        typedArray.u()
        return drawable
    }

    // As in d(), B() runs before v is read, and with no v the call does nothing; s() below applies
    // X(indicator) and then W(resId) the same way.
    override fun q(resId: Int) {
        val delegate = target as d0_2
        delegate.B()
        val actionBar = delegate.v
        if (actionBar != null) {
            actionBar.W(resId)
        }
    }

    // A zero velocity returns false without touching the scroller. Any other value stops the
    // running animation through x() and passes the velocity to j() truncated toward zero, e.g.
    // 1500.7 becomes 1500, and 0.4 becomes 0 yet still returns true.
    override fun r(velocity: Float): Boolean {
        if (velocity == 0.0f) {
            return false
        }
        x()
        (target as NestedScrollView).j(velocity.toInt())
        return true
    }

    override fun s(indicator: j.a_2, resId: Int) {
        val delegate = target as d0_2
        delegate.B()
        val actionBar = delegate.v
        if (actionBar != null) {
            actionBar.X(indicator)
            actionBar.W(resId)
        }
    }

    override fun t(index: Int): View? {
        return (target as m0).u(index)
    }

    // Mirror of e(): bottom plus b.bottom plus bottomMargin, e.g. 300 + 8 + 12 = 320.
    override fun u(view: View): Int {
        val layoutParams: ViewGroup.MarginLayoutParams = view.layoutParams as n0_2
        return view.bottom + (view.layoutParams as n0_2).b.bottom + layoutParams.bottomMargin
    }

    override fun v(): Float {
        return -(target as NestedScrollView).getVerticalScrollFactorCompat()
    }

    override fun x() {
        (target as NestedScrollView).k.abortAnimation()
    }

    // Accepts "name:value", ":value" or a bare value.
    fun addLine(line: String) {
        // The search starts at index 1, so a colon in the first position is never taken as the
        // separator: 'a:b' gives name a and value b, and '::b' gives name ':' and value b.
        val index = line.indexOf(':', 1)
        if (index != -1) {
            val name = line.substring(0, index)
            val value = line.substring(index + 1)
            add(name, value)
            return
        }
        // An empty line reaches this check with no colon found, and line[0] throws
        // StringIndexOutOfBoundsException.
        if (line[0] == ':') {
            val value = line.substring(1)
            add("", value)
            return
        }
        add("", line)
    }

    // Only the value is trimmed and the name is stored as given. An earlier pair with the same
    // name is kept, so get() then returns the newer value.
    fun add(name: String, value: String) {
        val namesAndValues = target as ArrayList<String>
        namesAndValues.add(name)
        namesAndValues.add(value.trim())
    }

    override fun zza(): Any {
        val context = ((target as a5.e_2).i as k1.m_2).a
        return o5.i(context)
    }
}
