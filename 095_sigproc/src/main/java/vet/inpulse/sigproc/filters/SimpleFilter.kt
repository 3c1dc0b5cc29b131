/*
 * Applies a recursive difference-equation filter one sample at a time, with numerator coefficients
 * weighting recent inputs and denominator coefficients weighting past outputs. The coefficients
 * are normalized once at construction. For the first denominator-size samples, input passes
 * through unchanged while the two history buffers fill. After that, each sample is filtered.
 * Calling reset clears both buffers and restarts this warm-up.
 */
package vet.inpulse.sigproc.filters

class SimpleFilter(
    val fs: Int,
    val coeff: FilterCoeff
) : Filter {

    override var activated: Boolean = true
        get() = field
        set(value) {
            field = value
        }

    val input_buffer: FloatBuffer = FloatBuffer.create(coeff.numerator.size)
    val output_buffer: FloatBuffer = FloatBuffer.create(coeff.denominator.size)
    var num_data_filtered: Int = 0

    init {
        // This divides the passed FilterCoeff arrays in place, so the caller's object holds the
        // normalized values afterwards.
        _normalize_coefficients()
    }

    override fun filterData(newData: Float): Float {
        var output = 0f
        // Until the history is filled, samples pass through unfiltered
        if (num_data_filtered < coeff.denominator.size) {
            input_buffer.put(newData)
            // Pass-through samples are stored as outputs, so the first filtered samples feed back
            // on raw input values.
            output_buffer.put(newData)
            num_data_filtered++
            output = newData
        } else {
            input_buffer.put(newData)

            for (i in 0 until coeff.numerator.size) {
                output += coeff.numerator[i] * input_buffer.get(i)
            }

            // Starting at 1 skips the leading coefficient, which normalization has made 1.
            for (i in 1 until coeff.denominator.size) {
                output -= coeff.denominator[i] * output_buffer.get(i-1)
            }

            output_buffer.put(output)
        }
        return output
    }

    override fun filt(
        src: FloatArray,
        srcOffset: Int,
        dest: FloatArray,
        destOffset: Int,
        length: Int
    ) {
        TODO("Not yet implemented")
    }

    override fun filtFilt(
        src: FloatArray,
        srcOffset: Int,
        dest: FloatArray,
        destOffset: Int,
        length: Int
    ) {
        TODO("Not yet implemented")
    }


    override fun reset() {
        num_data_filtered = 0
        input_buffer.reset()
        output_buffer.reset()
    }

    // Scales all coefficients so that the leading denominator coefficient becomes 1
    private fun _normalize_coefficients() {
        // For example, denominator [2, 1] with numerator [4] becomes [1, 0.5] and [2].
        if (coeff.denominator.size != 0) {
            val a0 = coeff.denominator[0]
            for (i in 0 until coeff.numerator.size) {
                coeff.numerator[i] /= a0
            }
            for (i in 0 until coeff.denominator.size) {
                coeff.denominator[i] /= a0
            }
        }
    }
}
