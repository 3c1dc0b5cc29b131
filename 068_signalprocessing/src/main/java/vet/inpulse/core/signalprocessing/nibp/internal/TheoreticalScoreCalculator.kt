/*
 * Slides the theoretical envelope along the extended envelope and scores each position by the
 * regression correlation between the two.
 */
package vet.inpulse.core.signalprocessing.nibp.internal

import vet.inpulse.core.signalprocessing.math_utils.SimpleRegression

// Correlates the theoretical envelope against the extended envelope at every step-th offset
internal val DEFAULT_CALCULATOR: (FloatArray, FloatArray, Int) -> DoubleArray =
    { extendedEnvelope, theoreticalEnvelope, step ->
        val signalSize = (extendedEnvelope.size - theoreticalEnvelope.size) / step

        DoubleArray(signalSize) { index ->
            calculateCurrentScore(
                theoreticalEnvelope,
                extendedEnvelope,
                index * step
            )
        }
    }

private fun calculateCurrentScore(
    theoreticalEnvelope: FloatArray,
    extendedEnvelope: FloatArray,
    offset: Int
): Double {
    val slopeEnvelope = SimpleRegression()
    theoreticalEnvelope.forEachIndexed { index, it ->
        slopeEnvelope.addData(
            extendedEnvelope[offset + index].toDouble(), it.toDouble()
        )
    }

    // The extended samples are the x values and the theoretical samples are the y values.
    return slopeEnvelope.getR()
}
