/*
 * Small queue contract: offer one or two values, poll, test for emptiness and clear.
 */
package vet.inpulse.miroza.core.util.mpsc.experimental

interface SimpleQueue<T> {

    fun offer(value: T): Boolean

    fun offer(v1: T, v2: T): Boolean

    @Throws(Throwable::class)
    fun poll(): T?

    fun isEmpty(): Boolean

    fun clear()

}
