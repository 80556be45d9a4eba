// Branches of app.measurement.SuspendTask that no job reaches: library internals (Privacy Sandbox
// measurement, Room transactions and invalidation, WorkManager constraint tracking, kotlinx.coroutines
// channels/flows, a cache expiry) with their constructors, helpers and imports, kept out of the build.
// Moved verbatim from 001_app/src/main/java/app/measurement/SuspendTask.kt, in original order.

package app.measurement

import android.net.Uri
import androidx.lifecycle.j0_2
import app.cache.ExpiringStore
import worker.q
import c1.d0_2
import c1.k_2
import c1.q0_2
import e3.u_2
import h2.f0_2
import h2.s0_2
import h8.y_2
import i3.j_2
import i3.o_2
import j2.r_2
import j8.m_2
import j8.s_2
import j8.t_2
import java.util.concurrent.atomic.AtomicInteger
import k3.f_2
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
    /**
     * The secondary constructors fill in the block and pick the case: this one has no block, and
     * the next two fix cases 3 and 11 for their argument types.
     */
    constructor(argument: Any?, caseId: Int) : this(null, argument, caseId)

    constructor(block: suspend (Any?) -> Any?, data: c1.d_2) : this(block, data, 3)

    constructor(block: suspend (Any?) -> Any?, request: r_2) : this(block, request, 11)
            /**
             * Each case casts receiver, argument or value to the types it expects, so a case id
             * paired with other types fails with ClassCastException; cases 3, 9, 10 and 11 invoke
             * the stored block with different arguments.
             */
            0 -> registerSourceTask(receiver as MeasurementManagerImpl, argument as Uri)
            1 -> (receiver as b2.a_2).a.v(argument as d2.b_2)
            2 -> {
                o5.b_2.b(argument as List<*>, value as k_2)
                Unit
            }
            /**
             * Case 3 passes field b of the c1.d_2 data, not the data itself.
             */
            3 -> (receiver as suspend (Any?) -> Any?).invoke((argument as c1.d_2).b)
            4 -> {
                d0_2.c(argument as d0_2, value as q0_2)
                Unit
            }
            5 -> runChannelLoop(argument as q)
            6 -> runWithTransaction(value as CoroutineScope, argument as suspend () -> Any?)
            7 -> collectNames(receiver as s0_2, argument as () -> Any?)
            8 -> delayThenNotify(argument as t_2)
            9 -> (receiver as suspend (Any?) -> Any?).invoke(argument as j2.d0_2)
            10 -> (receiver as suspend (Any?) -> Any?).invoke((argument as kotlin.jvm.internal.t_2).h)
            11 -> (receiver as suspend (Any?) -> Any?).invoke(argument as r_2)
            12 -> registerNetworkCallback(value as t_2, argument as j3.b_2)
            13 -> {
                (argument as k8.d_2).d(value as t_2)
                Unit
            }
            14 -> {
                ((argument as k8.d_2).l as k8.h_2).a(value as FlowCollector<Any?>)
                Unit
            }
            15 -> {
                (argument as FlowCollector<Any?>).emit(value)
                Unit
            }
            16 -> delayThenRemove(receiver as ExpiringStore, argument as String)
    /**
     * Calls Q with the Uri and completes with Unit; any exception from Q propagates to the caller.
     */
    private suspend fun registerSourceTask(manager: MeasurementManagerImpl, uri: Uri): Any? {
        manager.registrar.Q(uri)
        return Unit
    }

    private suspend fun runChannelLoop(actor: q): Any? {
        // The AtomicInteger must be positive on entry or check throws IllegalStateException; each
        // pass handles one message and decrements it, and the method returns when it reaches 0.
        check(((actor.k as j0_2).i as AtomicInteger).get() > 0)
        while (true) {
            // y_2.i is called with the scope's context at the start of every pass, before a
            // message is taken.
            y_2.i((actor.h as CoroutineScope).coroutineContext)
            val consumer = actor.i as SuspendTask
            val channel = actor.j as j8.e_2
            val receivers = j8.e_2.j
            val receiveSegment = j8.e_2.n
            var segment = receiveSegment.get(channel) as m_2
            // Claim the next cell of the channel and take its element, suspending while it is empty
            var message: Any? = null
            while (true) {
                if (channel.v()) throw channel.q()
                // Each attempt claims a new cell number, and division gives its segment and slot,
                // e.g. with a segment size of 4, counter 9 is slot 1 of segment 2.
                val counter = receivers.getAndIncrement(channel)
                val segmentSize = j8.g_2.b.toLong()
                val id = counter / segmentSize
                val index = (counter % segmentSize).toInt()
                if (segment.c != id) {
                    // A null from o() means that segment could not be used, and the loop claims a
                    // fresh counter instead of retrying the same cell.
                    segment = channel.o(id, segment) ?: continue
                }
                // The result is matched by identity against the markers m, o and n of j8.g_2;
                // anything else is the element.
                message = channel.G(segment, index, counter, null)
                // m is expected only when a waiter was passed, so seeing it on this path, which
                // passes none, is treated as an error.
                if (message === j8.g_2.m) {
                    throw IllegalStateException("unexpected")
                }
                // o means the cell gave nothing; a() is called on the segment only while counter
                // is below s(), and then the next cell is tried.
                if (message === j8.g_2.o) {
                    if (counter < channel.s()) {
                        segment.a()
                    }
                    continue
                }
                // n means no element yet, so the coroutine registers a waiter and suspends.
                if (message === j8.g_2.n) {
                    val currentSegment = segment
                    message = suspendCoroutineUninterceptedOrReturn<Any?> { uCont ->
                        val waiter = y_2.n(r9.b_2.w(uCont))
                        try {
                            run register@{
                                // The same cell is retried with the waiter, and m means the waiter
                                // was stored, its place being recorded through waiter.a.
                                var result = channel.G(currentSegment, index, counter, waiter)
                                if (result === j8.g_2.m) {
                                    waiter.a(currentSegment, index)
                                    return@register
                                }
                                if (result === j8.g_2.o) {
                                    if (counter < channel.s()) {
                                        currentSegment.a()
                                    }
                                    // After a skipped cell the search restarts from the channel's
                                    // current receive segment rather than currentSegment, and a
                                    // closed channel resumes the waiter with the failure from q().
                                    var nextSegment = receiveSegment.get(channel) as m_2
                                    while (true) {
                                        if (channel.v()) {
                                            waiter.resumeWith(Result.failure(channel.q()))
                                            return@register
                                        }
                                        val nextCounter = receivers.getAndIncrement(channel)
                                        val nextId = nextCounter / segmentSize
                                        val nextIndex = (nextCounter % segmentSize).toInt()
                                        if (nextSegment.c != nextId) {
                                            nextSegment = channel.o(nextId, nextSegment) ?: continue
                                        }
                                        result = channel.G(nextSegment, nextIndex, nextCounter, waiter)
                                        if (result === j8.g_2.m) {
                                            waiter.a(nextSegment, nextIndex)
                                            return@register
                                        }
                                        if (result === j8.g_2.o) {
                                            if (nextCounter < channel.s()) {
                                                nextSegment.a()
                                            }
                                            continue
                                        }
                                        if (result === j8.g_2.n) {
                                            throw IllegalStateException("unexpected")
                                        }
                                        nextSegment.a()
                                        break
                                    }
                                } else {
                                    currentSegment.a()
                                }
                                // An element found here resumes the waiter directly through b.
                                waiter.b(result, null)
                            }
                        } catch (e: Throwable) {
                            // On any exception the waiter's z() runs before the exception is
                            // rethrown.
                            waiter.z()
                            throw e
                        }
                        // Its result is what suspendCoroutineUninterceptedOrReturn hands back,
                        // which must be either the element or the suspension marker.
                        waiter.r()
                    }
                } else {
                    segment.a()
                }
                break
            }
            // The consumer runs before the decrement, so if it throws, the counter keeps its
            // value.
            consumer.invoke(message)
            if (((actor.k as j0_2).i as AtomicInteger).decrementAndGet() == 0) return Unit
        }
    }

    private suspend fun runWithTransaction(scope: CoroutineScope, block: suspend () -> Any?): Any? {
        // Fails at once when the scope's context lacks the f0_2.i element; otherwise the block's
        // result is returned as it is.
        if (scope.coroutineContext[f0_2.i] == null) {
            throw IllegalStateException(
                "Expected a TransactionElement in the CoroutineContext but none was found."
            )
        }
        return block.invoke()
    }

    private suspend fun collectNames(txn: s0_2, block: () -> Any?): Any? {
        // block runs exactly once whether s0_2.b succeeds or throws, and on failure the original
        // throwable is rethrown after it.
        try {
            val set = s0_2.b(txn) as Set<*>
        } catch (th: Throwable) {
            block.invoke()
            throw th
        }
        block.invoke()
        return Unit
    }

    private suspend fun delayThenNotify(scope: t_2): Any? {
        // delay can be cancelled, so a cancellation within the first 1000 ms means neither the log
        // line nor the i3.b_2(7) state is sent.
        delay(1000L)
        u_2.e().a(o_2.a, "NetworkRequestConstraintController didn't receive neither onCapabilitiesChanged/onLost callback, sending `ConstraintsNotMet` after 1000 ms")
        val state = i3.b_2(7)
        (scope as s_2).g(state)
        return Unit
    }

    private suspend fun registerNetworkCallback(scope: t_2, controller: j3.b_2): Any? {
        val listener = j3.a_2(controller, scope)
        val constraintTracker = controller.a
        // Adding and the first-listener setup share the tracker's c lock, so two concurrent
        // registrations cannot both see a size of 1.
        synchronized(constraintTracker.c) {
            // A listener already in the set is not added again and gets no initial state.
            if (constraintTracker.d.add(listener)) {
                // The first listener starts tracking and reads the initial state
                if (constraintTracker.d.size == 1) {
                    constraintTracker.e = constraintTracker.a()
                    u_2.e().a(f_2.a, constraintTracker.javaClass.simpleName + ": initial state = " + constraintTracker.e)
                    constraintTracker.c()
                }
                // Every newly added listener gets the stored state e at once, the first one
                // included.
                listener.a(constraintTracker.e)
            }
        }
        val current = argument as j3.b_2
        // A j_2 with case 1, built from the controller and the listener, is handed to h2.y_2.c
        // together with the scope.
        val removal = j_2(1, current, listener)
        h2.y_2.c(scope, removal)
        return Unit
    }

    private suspend fun delayThenRemove(s: ExpiringStore, key: String): Any? {
        // After expiryDelay the key is removed whatever entry it holds at that moment; a
        // cancellation during the delay leaves the entry in place.
        delay(s.expiryDelay)
        s.entries.remove(key)
        return Unit
    }

