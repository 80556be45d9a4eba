package util.container

import util.container.e_2

/**
 * Walks positions 0 to container.j - 1 of an e_2 container and returns itself from next(), so one
 * object is both the iterator and the current MutableEntry. key, value, setValue, equals and
 * hashCode read the current position through container members. They throw IllegalStateException
 * before the first next() and after remove().
 */
class EntryIterator(private val container: e_2) : MutableIterator<MutableMap.MutableEntry<Any?, Any?>>, MutableMap.MutableEntry<Any?, Any?> {
    private var canAccessEntry = false
    private var index = -1
    /**
     * Fixed at construction and lowered only by remove(); for container.j = 3, next() yields
     * positions 0, 1 and 2.
     */
    private var lastIndex = container.j - 1

    override val key: Any?
        get() {
            if (canAccessEntry) {
                return container.f(this.index)
            }
            throw IllegalStateException("This container does not support retaining Map.Entry objects")
        }

    override val value: Any?
        get() {
            if (canAccessEntry) {
                return container.i(this.index)
            }
            throw IllegalStateException("This container does not support retaining Map.Entry objects")
        }

    override fun equals(other: Any?): Boolean {
        if (this.canAccessEntry) {
            if (other is Map.Entry<*, *>) {
                val entry = other as Map.Entry<*, *>
                if (entry.key == container.f(this.index) &&
                    entry.value == container.i(this.index)) {
                    return true
                }
            }
            return false
        }
        throw IllegalStateException("This container does not support retaining Map.Entry objects")
    }

    override fun hasNext(): Boolean {
        return this.index < this.lastIndex
    }

    /**
     * Key hash xor value hash, each taken as 0 when null, as Map.Entry requires.
     */
    override fun hashCode(): Int {
        if (this.canAccessEntry) {
            val key = container.f(this.index)
            val value = container.i(this.index)
            var hashCode = 0
            val h1 = if (key !== null) key.hashCode() else 0
            if (value !== null) {
                hashCode = value.hashCode()
            }
            return h1 xor hashCode
        }
        throw IllegalStateException("This container does not support retaining Map.Entry objects")
    }

    override fun next(): MutableMap.MutableEntry<Any?, Any?> {
        if (hasNext()) {
            this.index++
            this.canAccessEntry = true
            return this
        }
        throw NoSuchElementException()
    }

    /**
     * Steps index and lastIndex back one after container.g, so the following next() returns the
     * same position again and iteration ends one position earlier. Clearing canAccessEntry rejects
     * a second remove before next().
     */
    override fun remove() {
        if (this.canAccessEntry) {
            container.g(this.index)
            this.index--
            this.lastIndex--
            this.canAccessEntry = false
            return
        }
        throw IllegalStateException()
    }

    override fun setValue(newValue: Any?): Any? {
        if (this.canAccessEntry) {
            return container.h(this.index, newValue)
        }
        throw IllegalStateException("This container does not support retaining Map.Entry objects")
    }

    /**
     * Goes through the key and value getters, so it also throws before the first next().
     */
    override fun toString(): String {
        return key.toString() + "=" + value
    }
}
