/*
 * Fixed-length sliding window with the newest value at the last index; addLast shifts everything
 * left by one and counts samples until isFull.
 */
package vet.inpulse.core.signalprocessing.ecg.onlinedetector

internal class Buffer(
    size: Int
) {

    val buffer = FloatArray(size)
    private var counter = 0

    val isFull get() = counter >= buffer.size

    fun clear() {
        buffer.fill(0f)
        counter = 0
    }

    /**
     * Offset 0 is the newest value; an offset of size or more is out of bounds, so diff needs
     * offset+1 below size.
     */
    operator fun get(offsetFromLast: Int): Float {
        return buffer[buffer.lastIndex - offsetFromLast]
    }

    fun addLast(newData: Float) {
        buffer.shiftLeft(1)
        buffer[buffer.lastIndex] = newData
        if (counter < buffer.size) {
            counter++
        }
    }

    fun diff(offsetFromLast: Int): Float {
        return get(offsetFromLast) - get(offsetFromLast + 1)
    }

    private fun FloatArray.shiftLeft(numShifts: Int) {
        if (isEmpty()) return
        val actual = numShifts.coerceAtMost(size)
        copyInto(this, 0, actual, size)
        fill(last(), size - actual, size)
    }
}
