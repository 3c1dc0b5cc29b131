package vet.inpulse.app.shared.utils

/**
 * Indices are relative to offset: sample i is data[offset + i * stride], and i runs from 1 to
 * length - 1.
 */
fun findZeroCrossingIndices(data: FloatArray, length: Int = data.size, offset: Int = 0, stride: Int = 1): List<Int> {
    val zeroCrossingIndices = mutableListOf<Int>()
    for (i in 1 until length) {
        val index = offset + i * stride
        val previousSample = data[index - stride]
        val currentSample = data[index]
        // Zero samples count on both sides, so a run of zeros reports a crossing at each step.
        if (previousSample * currentSample <= 0) {
            // The two samples have different signs (or one is 0),
            // so there should be 0 between those two.
            // The index is positive for a rising crossing and negative for a falling one
            if (previousSample <= 0) {
                // Index 0 is never reported, so the sign always distinguishes rising from falling.
                zeroCrossingIndices.add(i)
            } else {
                zeroCrossingIndices.add(-i)
            }
        }
    }
    return zeroCrossingIndices
}
