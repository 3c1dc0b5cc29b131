/*
 * Adds helpers to a kotlinx-io Buffer that pad it to an alignment boundary and append a slice of
 * floats in little-endian order.
 */
package vet.inpulse.krafiks.glutils

import kotlinx.io.Buffer
import kotlinx.io.UnsafeIoApi
import kotlinx.io.unsafe.UnsafeBufferOperations
import kotlinx.io.writeFloatLe

/** Pads the buffer with zero bytes until its size is a multiple of [alignment]. */
@OptIn(UnsafeIoApi::class)
@PublishedApi
internal fun Buffer.align(alignment: Int) {
    // Size 10 with alignment 4 gives (4 - 2) % 4 = 2 pad bytes; size 8 gives (4 - 0) % 4 = 0, so
    // an already aligned buffer gets no extra block.
    var padSize = (alignment - size % alignment) % alignment
    while (padSize > 0) {
        // Each pass claims at most what the tail segment offers, so the loop repeats until padSize
        // reaches zero.
        UnsafeBufferOperations.writeToTail(this, minimumCapacity = 1) { data, startIndex, endIndex ->
            val length = minOf(endIndex - startIndex, padSize.toInt())
            padSize -= length
            length
        }
    }
}

/**
 * Appends 4 bytes per element, taking length floats starting at array[offset].
 */
@PublishedApi
internal fun Buffer.writeFloatLeArray(array: FloatArray, offset: Int = 0, length: Int = array.size) {
    for (i in 0 until length) {
        writeFloatLe(array[offset + i])
    }
}
