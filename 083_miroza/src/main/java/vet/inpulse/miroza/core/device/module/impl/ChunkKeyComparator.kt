/*
 * Orders map entries holding OtaChunk values by their integer key in ascending order, so a sorted
 * list of entries follows key order.
 */
package vet.inpulse.miroza.core.device.module.impl

/**
 * Comparator for sorting chunks by key.
 */
internal class ChunkKeyComparator : Comparator<Map.Entry<Int, vet.inpulse.miroza.core.protocol.message.OtaChunk>> {
    /**
     * Compares only the keys and ignores the chunks, so keys 2 and 5 give a negative result and
     * put 2 first.
     */
    override fun compare(
        first: Map.Entry<Int, vet.inpulse.miroza.core.protocol.message.OtaChunk>,
        second: Map.Entry<Int, vet.inpulse.miroza.core.protocol.message.OtaChunk>
    ): Int = compareValues(first.key, second.key)
}
