/*
 * Extensions that pad a kotlinx-io Buffer to an alignment boundary and append float arrays as
 * little-endian values.
 */
package vet.inpulse.krafiks.wgpu

import kotlinx.io.Buffer
import kotlinx.io.unsafe.UnsafeBufferOperations
import kotlinx.io.writeFloatLe
import kotlin.math.min

fun Buffer.align(alignment: Int) {
    // Bytes needed to reach the next multiple; size 10, alignment 4 gives (4 - 2) % 4 = 2, and an
    // already aligned size gives 0.
    var padSize = (alignment - (size % alignment)) % alignment

    while (padSize > 0) {
        // Only advances the tail; the padding bytes are not cleared
        UnsafeBufferOperations.writeToTail(this, 1) { data, from, until ->
            val w = min(until - from, padSize.toInt())
            padSize -= w
            w
        }
    }
}

fun Buffer.writeFloatLeArray(array: FloatArray, offset: Int = 0, length: Int = array.size) {
    for (i in 0 until length) {
        writeFloatLe(array[offset + i])
    }
}
