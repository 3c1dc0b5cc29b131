/*
 * Integrates a float signal by summing sample-minus-reference over a slice, chosen by method;
 * forward Euler is the only method.
 */
package vet.inpulse.app.shared.utils.signal.timeintegration

object DiscreteTimeIntegration {

    enum class Method {
        FORWARD_EULER,
    }

    fun calculate(
        signal: FloatArray,
        offset: Int,
        length: Int,
        reference: Float = 0.0f,
        method: Method = Method.FORWARD_EULER
    ): Double {

        if (signal.isEmpty()) {
            return 0.0
        }

        return when (method) {
            Method.FORWARD_EULER -> forwardEuler(signal, reference, offset, length)
        }
    }

    private fun forwardEuler(signal: FloatArray, reference: Float, offset: Int, length: Int): Double {
        var result = 0.0
        // Accumulates in Double without a sample-spacing factor: [1,2,3], offset 1, length 2,
        // reference 1 gives 3.
        signal.asList().subList(offset, offset + length).forEach {
            result += it - reference
        }
        return result
    }
}
