package ch.dorlavo.speedtest.library.utils

/**
 * Cycles through the list without end, wrapping to the start; the position is held by the
 * iterable, so every iterator shares and advances it.
 */
class RoundRobinIterable<T>(private val coll: List<T>) : Iterable<T> {
    private var index = 0

    override fun iterator(): MutableIterator<T> = object : MutableIterator<T> {
        override fun hasNext(): Boolean = true

        override fun next(): T {
            if (index >= coll.size) index = 0
            return coll[index++]
        }

        override fun remove() {
            throw UnsupportedOperationException()
        }
    }
}
