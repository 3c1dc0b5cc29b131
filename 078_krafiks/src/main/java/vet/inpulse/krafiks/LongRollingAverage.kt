/*
 * Keeps the last size Long samples in a ring buffer and returns their integer mean.
 */
package vet.inpulse.krafiks

import kotlin.ranges.coerceAtMost

class LongRollingAverage(size: Int) {
    val data = LongArray(size)
    var idx = 0
    var numData = 0
    fun push(value: Long) {
        data[idx] = value
        // Wraps to slot 0 once full, overwriting the oldest sample; numData stops growing at the
        // array size.
        idx = (idx + 1) % data.size
        numData = (numData + 1).coerceAtMost(data.size)
    }

    fun average(): Long {
        require(numData > 0) { "average() called on empty average" }
        var acc = 0L
        for (i in 0 until numData) {
            acc += data[i]
        }
        // Integer division truncates, so samples 1 and 2 average to 1.
        return acc / numData
    }
}
