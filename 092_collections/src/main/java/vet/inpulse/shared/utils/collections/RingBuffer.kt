package vet.inpulse.shared.utils.collections

import kotlinx.atomicfu.AtomicBoolean
import kotlinx.atomicfu.AtomicInt
import kotlinx.atomicfu.atomic

/**
 * A FIFO ring buffer that allows for writing an arbitrary amount of elements.
 * It uses an internal [tail] index for continuously reading elements and a [head] index for writing.
 * It can be safely read and written from multiple threads, everything is protected by atomic operations,
 * but the consumer should read it as fast as possible to avoid losing elements due to buffer rotation.
 *
 * @param capacity The size of the underlying buffer, in elements.
 * @param builder A builder to be used to initialize the underlying buffer with instances of [T].
 */
internal class RingBuffer<T>(val capacity: Int, builder: (Int) -> T) {
    /**
     * All slots are filled once here and then reused in place, so producers write into existing
     * instances rather than adding new ones.
     */
    private val buffer: List<T> = ArrayList<T>(capacity).apply {
        repeat(capacity) {
            add(builder(it))
        }
    }

    // Read and written atomically to keep track of where to write the new elements
    private val head: AtomicInt = atomic(0)

    // Read and written atomically to keep track of where the consumer is
    private val tail: AtomicInt = atomic(0)

    // Whether the index variables have a valid dead zone to indicate full capacity: tail == head meaning full
    private val full: AtomicBoolean = atomic(false)

    fun size(): Int {
        return calculateSize(head.value, tail.value)
    }

    private fun calculateSize(headIndex: Int, tailIndex: Int): Int {
        val diff = headIndex - tailIndex
        return when {
            diff > 0 -> diff
            // Equal indices are ambiguous, so the full flag tells a full buffer from an empty one.
            diff == 0 -> if (full.value) capacity else 0
            else -> capacity + diff
        }
    }

    /**
     * Lets the producer iterate the buffer with a handy [Sequence] used to read and/or write the elements.
     * @param amount The maximum number of elements to be produced.
     * @param op The code block that writes or reads elements from an input [Sequence] of [T] elements.
     * The [Sequence] allows for writing as many elements as to get the desired [amount].
     */
    inline fun produce(amount: Int, crossinline op: (Sequence<T>) -> Unit) {
        produce(amount) { first, second -> op(first.asSequence() + second.asSequence()) }
    }

    /**
     * Lets the producer iterate the buffer with two [List] used to read and/or write the elements.
     * @param amount The maximum number of elements to be produced.
     * @param op The code block that writes or reads elements from two input [List] of [T] elements.
     * During each call, the two [List] provide a zero-copy view of the two destination arrays
     * where the elements should be written or read.
     */
    fun produce(amount: Int, op: (List<T>, List<T>) -> Unit) {
        // A write larger than the buffer would overlap itself in getBufferChunk, so it is
        // rejected.
        require(amount <= capacity) { "Amount to be produced should not be bigger than the buffer capacity" }
        if (amount > 0) {
            val currentTail = tail.value
            // Space is reserved by moving head before op runs, so concurrent producers get
            // separate regions.
            val currentHead = getAndIncrementWrapping(head, amount)
            val size = calculateSize(currentHead, currentTail)
            val (first, second) = getBufferChunk(currentHead, amount)
            op(first, second)
            // When this write reaches or passes the unread data, the oldest elements are dropped
            // by moving tail up to the new head. For example, with capacity 8, size 6 and amount
            // 4, two elements are overwritten.
            if (amount + size >= capacity) {
                // The compare-and-set leaves tail alone if a consumer moved it after currentTail
                // was read. In that case full is not set, because tail == head no longer means
                // full.
                if (tail.compareAndSet(currentTail, head.value)) {
                    full.value = true
                }
            }
        }
    }

    inline fun produce(crossinline op: (T) -> Unit) {
        // A single slot never wraps, so it is always the first element of the first list.
        produce(amount = 1) { first, _ -> op(first.first()) }
    }

    /**
     * Returns and increments the index of an [AtomicInt], wrapping its value if it exceeds the buffer [capacity],
     * to behave like a circular index.
     * @param atomicIndex The [AtomicInt] to be read and incremented by the specified [amount]
     * @param amount The amount by which the index is incremented
     * @return The value of the index before incrementation
     */
    private fun getAndIncrementWrapping(atomicIndex: AtomicInt, amount: Int): Int {
        var prev = 0
        var next = 0
        // The loop retries until no other thread changed the index between the read and the
        // compare-and-set.
        do {
            prev = atomicIndex.value
            val newRawValue = prev + amount
            // A single subtraction is enough because amount never exceeds capacity and the index
            // stays below capacity.
            next = if (newRawValue >= capacity) newRawValue - capacity else newRawValue
        } while (!atomicIndex.compareAndSet(prev, next))
        return prev
    }

    /**
     * Lets the consumer iterate the buffer with two [List] used to read the elements.
     * @param desiredAmount The maximum number of elements to be consumed.
     * @param op The code block that writes or reads elements from two input [List] of [T] elements.
     * During each call, the two [List] provide a zero-copy view of the two destination arrays
     * where the elements should be written or read.
     */
    fun consume(desiredAmount: Int = size(), op: (List<T>, List<T>) -> Unit) {
        if (desiredAmount <= 0) return
        // The requested amount is limited to what is readable, so tail never passes head.
        val maxAmount = desiredAmount.coerceAtMost(size())
        // Tail is advanced before op reads the elements, so a producer may reuse those slots while
        // op is still running.
        val currentTail = getAndIncrementWrapping(tail, maxAmount)
        // This is cleared even when maxAmount is 0, and a consumer that just advanced tail can no
        // longer be full.
        full.value = false // After consuming data, we can be sure that there are no full buffers
        if (maxAmount > 0) {
            val (first, second) = getBufferChunk(currentTail, maxAmount)
            op(first, second)
        }
    }

    /* Consumes up to [amount] elements just to increase the tail index in the most efficient way possible: no-op */
    fun consume(amount: Int) {
        consume(amount) { _, _ -> }
    }

    /**
     * Lets the consumer iterate the buffer with a handy [Sequence] used to read the elements.
     * @param desiredAmount The maximum number of elements to be consumed.
     * @param op The code block that writes or reads elements from an input [Sequence] of [T] elements.
     */
    inline fun consume(desiredAmount: Int = size(), crossinline op: (Sequence<T>) -> Unit) {
        return consume(desiredAmount) { first, second -> op(first.asSequence() + second.asSequence()) }
    }

    /**
     * The indices are reset without synchronising with ongoing produce or consume calls.
     */
    fun clear() {
        full.value = false
        tail.value = 0
        head.value = 0
    }

    /**
     * Data class used to join two [List] which elements share the same [T] type. Its usage is simply to return
     * it from [getBufferChunk], because a single chunk of data coming from the underlying linear buffer,
     * it may not be sequential.
     */
    private data class FirstAndSecondList<T>(val first: List<T>, val second: List<T>)

    /**
     * Returns a chunk of data as two non overlapping [List], even though this chunk may have not been
     * written sequentially to the underlying buffer, especially when dealing with producing or
     * consuming sequentially very large amount of elements, or when consuming sporadically the buffer.
     */
    private fun getBufferChunk(startIndex: Int, length: Int): FirstAndSecondList<T> {
        /**
         * The chunk fits before the end of the buffer. For example, capacity 8, start 6 and length
         * 2 fit, while length 3 wraps.
         */
        return if (startIndex + length <= capacity) {
            // Fast path: data is sequential and just one SubList is needed
            FirstAndSecondList(
                buffer.subList(startIndex, startIndex + length),
                emptyList()
            )
        } else {
            // Slow path: data in the buffer is not sequential and should be joined
            val sizeBetweenCapacityAndRightIndex = capacity - startIndex
            val firstChunkSize = length.coerceAtMost(sizeBetweenCapacityAndRightIndex)
            val first = buffer.subList(startIndex, startIndex + firstChunkSize)
            // The rest continues from index 0. For example, capacity 8, start 6 and length 5 give
            // indices 6..7 followed by 0..2.
            val numExtraElements = length - firstChunkSize
            val second = buffer.subList(0, numExtraElements)
            FirstAndSecondList(first, second)
        }
    }

    override fun toString(): String = "Head: ${head.value}   Tail: ${tail.value}  Buffer: $buffer"
}
