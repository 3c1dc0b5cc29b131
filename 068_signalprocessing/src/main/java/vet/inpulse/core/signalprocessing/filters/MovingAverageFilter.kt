/*
 * Keeps a sliding window of the most recent floats and averages them by the chosen mean type; one
 * lock guards the list, so adds, clears and mean reads do not interleave.
 */
package vet.inpulse.core.signalprocessing.filters

import vet.inpulse.core.signalprocessing.math_utils.Averages

class MovingAverageFilter(
    private val WINDOW_SIZE: Int,
    private val meanType: MeanType = MeanType.ARITHMETIC,
) {
    enum class MeanType {
        ARITHMETIC,
        GEOMETRIC,
        HARMONIC
    }

    val values: ArrayList<Float> = ArrayList()

    private val lock = Any()

    fun clear() = synchronized(lock) { values.clear() }

    val mean: Float get() = synchronized(lock) {
        when (meanType) {
            MeanType.GEOMETRIC -> Averages.getGeometricMean(values)
            MeanType.HARMONIC -> Averages.getHarmonicMean(values)
            MeanType.ARITHMETIC -> Averages.getArithmeticMean(values)
        }
    }

    val isBufferFull: Boolean get() = values.size == WINDOW_SIZE

    fun addAndGetMean(value: Float): Float = synchronized(lock) {
        add(value)
        mean
    }

    fun add(value: Float) = synchronized(lock) {
        values.add(value)
        // Dropping the oldest value after each append caps the list at WINDOW_SIZE; with a size of
        // 3, adding 1, 2, 3, 4 leaves 2, 3, 4, whose arithmetic mean is 3.
        if (values.size > WINDOW_SIZE) values.removeAt(0)
    }
}
