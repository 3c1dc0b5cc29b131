package vet.inpulse.miroza.core.util

/**
 * A circular buffer that can be used to hold a queue of data while avoiding
 * allocations and deallocations.
 *
 * @param <T> the type of data
 * @param BUFFER_SIZE the size of the buffer (max number of elements)
 */
abstract class CircularBuffer<T>(private val BUFFER_SIZE: Int) {

    /**
     * Holds at most BUFFER_SIZE objects; once full, elements are handed out again in round-robin
     * order, so a caller must be done with an object before BUFFER_SIZE more obtains.
     */
    private val buffer: MutableList<T> = ArrayList<T>(BUFFER_SIZE)
    private var pointer = 0

    protected abstract fun newObject(): T

    /**
     * Obtains an element from this in-memory circular buffer array and returns it.
     *
     * @return a new element while the buffer is not full, otherwise a reused one
     */
    fun obtain(): T {
        if (buffer.size < BUFFER_SIZE) {
            val t = newObject()
            buffer.add(t)
            return t
        }
        
        // With BUFFER_SIZE 3, obtains four and five return the first and second objects created.
        val obj = buffer[pointer]
        pointer++
        if (pointer >= BUFFER_SIZE) {
            pointer = 0
        }
        return obj
    }
}
