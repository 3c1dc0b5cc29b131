/*
 * Fixed-size ring buffer that keeps a running sum of its contents, so an average costs one
 * division; get counts back from the newest sample.
 */
package vet.inpulse.sigproc.filters

data class FloatBuffer(
        val samples: FloatArray,
        var actual_size: Int,
        var write_id: Int,
        var sum: Float

) {
    companion object {
        fun create(size: Int): FloatBuffer {
            return FloatBuffer(FloatArray(size), 0, 0, 0f)
        }
    }

    fun reset() {
        actual_size = 0
        write_id = 0
        sum = 0f
        samples.indices.forEach { samples[it] = 0f }
    }

    fun put(input: Float) {
        // Subtracts the value being overwritten, which stays 0 until the buffer wraps.
        sum += input - samples[write_id]
        samples[write_id] = input

        write_id++
        write_id %= samples.size

        if (actual_size < samples.size)
            actual_size++
    }

    fun add(input: FloatArray, offset: Int, length: Int) {
        var c = write_id
        for (i in offset until offset + length) {
            sum += input[i] - samples[c]
            samples[c] = input[i]
            c = (c + 1) % samples.size
        }
        write_id = c
        actual_size = minOf(actual_size + length, samples.size)
    }

    /**
     * Index 0 is the newest sample and out-of-range ids clamp to the oldest. With size 3, putting
     * 1, 2, 3, 4 leaves samples at [4, 2, 3], write_id at 1 and sum at 9, and get(2) returns 2.
     */
    fun get(id: Int): Float {
        var validId = if (id < 0)
            0
        else if (id >= actual_size) actual_size - 1 else id

        validId = write_id - 1 - validId
        if (validId < 0) validId += samples.size

        return samples[validId]
    }

}
