package vet.inpulse.shared.utils.collections

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class RingBufferTest {
    /** The buffer holds reusable slots; producers write into them. */
    private class Slot(var value: Int)

    /**
     * produce(n) hands over n slots in order; the shared index assigns values left to right.
     */
    private fun RingBuffer<Slot>.write(vararg values: Int) {
        var i = 0
        produce(values.size) { slots: Sequence<Slot> -> slots.forEach { it.value = values[i++] } }
    }

    private fun RingBuffer<Slot>.readAll(): List<Int> {
        val out = mutableListOf<Int>()
        consume { slots: Sequence<Slot> -> slots.forEach { out.add(it.value) } }
        return out
    }

    @Test
    fun `elements come out first in first out, across the end of the buffer`() {
        val buffer = RingBuffer(8) { Slot(0) }
        buffer.write(1, 2, 3, 4, 5)
        // Partial reads advance the tail.
        val firstTwo = mutableListOf<Int>()
        // The two sequences are the slots up to the end of the array and the wrapped rest; joined,
        // they keep FIFO order.
        buffer.consume(2) { first, second -> (first + second).forEach { firstTwo.add(it.value) } }
        assertEquals(listOf(1, 2), firstTwo)
        // This write wraps: slots 5..7 and then 0..1.
        buffer.write(6, 7, 8, 9, 10)
        assertEquals(8, buffer.size())
        assertEquals(listOf(3, 4, 5, 6, 7, 8, 9, 10), buffer.readAll())
        assertEquals(0, buffer.size())
        assertEquals(emptyList(), buffer.readAll())
    }

    @Test
    fun `a slow consumer loses the oldest elements`() {
        val buffer = RingBuffer(8) { Slot(0) }
        buffer.write(1, 2, 3, 4, 5, 6)
        // Capacity 8, size 6 and 4 more: the two oldest are overwritten and the buffer is full.
        buffer.write(7, 8, 9, 10)
        assertEquals(8, buffer.size())
        assertEquals(listOf(3, 4, 5, 6, 7, 8, 9, 10), buffer.readAll())

        // A write of exactly the capacity replaces everything.
        buffer.write(1, 2, 3)
        buffer.write(11, 12, 13, 14, 15, 16, 17, 18)
        assertEquals(listOf(11, 12, 13, 14, 15, 16, 17, 18), buffer.readAll())
    }

    @Test
    fun `limits of produce, consume and clear`() {
        val buffer = RingBuffer(4) { Slot(0) }
        // Five values cannot fit in capacity 4, so this write is rejected rather than partly
        // overwriting.
        assertFailsWith<IllegalArgumentException> { buffer.write(1, 2, 3, 4, 5) }
        buffer.write(1, 2)
        // Asking for more than is stored reads what there is.
        val read = mutableListOf<Int>()
        buffer.consume(10) { first, second -> (first + second).forEach { read.add(it.value) } }
        assertEquals(listOf(1, 2), read)

        buffer.write(3, 4, 5)
        buffer.clear()
        assertEquals(0, buffer.size())
        // Without a count, produce writes a single slot.
        buffer.produce { it.value = 6 }
        assertEquals(listOf(6), buffer.readAll())
    }
}
