/*
 * Looks up a key among parallel arrays on an f_2 container, where container.h holds int values and
 * container.i_2 holds keys.
 */
package util.container

import java.util.ConcurrentModificationException
import util.container.f_2
import v.a_2

val emptyMarker = Any()

val removedMarker = Any()

fun allocArrays(container: f_2, size: Int) {
    // Both arrays get the same length, and indexOf reads them at matching indices.
    container.h = IntArray(size)
    container.i_2 = arrayOfNulls<Any>(size)
}

/**
 * An IndexOutOfBoundsException from a_2.a is rethrown as ConcurrentModificationException. A
 * negative index returns as is; otherwise equal-hash neighbours are scanned forward, then
 * backward. Example: size 5, h = [1,3,3,3,7], hash 3, a_2.a gives 2, and the key is nowhere: after
 * stops at 4, and the result is 4.inv() = -5.
 */
fun indexOf(container: f_2, key: Any?, hash: Int): Int {
    var index: Int
    val size = container.j
    if (size == 0) {
        return -1
    }
    try {
        index = a_2.a(container.h, size, hash)
    } catch (e: IndexOutOfBoundsException) {
        throw ConcurrentModificationException()
    }
    if (index < 0 || key == container.i_2[index]) {
        return index
    }
    var after = index + 1
    while (after < size && container.h[after] == hash) {
        if (key == container.i_2[after]) {
            return after
        }
        after++
    }
    index--
    while (index >= 0 && container.h[index] == hash) {
        if (key == container.i_2[index]) {
            return index
        }
        index--
    }
    return after.inv()
}
