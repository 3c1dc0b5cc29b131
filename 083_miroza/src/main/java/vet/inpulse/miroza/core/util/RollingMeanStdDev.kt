package vet.inpulse.miroza.core.util

import kotlin.collections.ArrayDeque
import kotlin.collections.sum
import kotlin.math.pow
import kotlin.math.sqrt

class RollingMeanStdDev(private val windowSize: Int = 5) {
    private val data: ArrayDeque<Double> = ArrayDeque()
    var mean: Double = 0.0
        private set
    var stdDev: Double = 0.0
        private set
    val size: Int
        get() = data.size

    /**
     * Adds data to the rolling window.
     *
     * @param value The value to add.
     */
    fun addData(value: Double) {
        // Make room only once the window is full
        if (data.size >= windowSize) {
            // Once the window is full this runs exactly once and drops the oldest value, so the
            // window holds at most windowSize values. With windowSize 5, a sixth value evicts the
            // first and the size stays 5.
            repeat(windowSize - data.size + 1) {
                data.removeFirstOrNull()
            }
        }
        data.addLast(value)

        // The mean must be updated first because the standard deviation reads it.
        updateMean()
        updateStdDev()
    }

    /**
     * Updates the mean based on the current contents of the window.
     */
    private fun updateMean() {
        val n = data.size
        if (n == 0) {
            mean = 0.0
            return
        }

        // The mean is the average of all data points
        mean = data.sum() / n
    }

    /**
     * Updates the standard deviation using the current mean.
     */
    private fun updateStdDev() {
        val n = data.size

        // n is never zero here, because addData appends before calling this.
        val sumSquaredDifferences = data.sumOf { value ->
            (value - mean).pow(2)
        }

        // Population standard deviation over the window
        stdDev = sqrt(sumSquaredDifferences / n)
    }

    /**
     * Clears the window and resets the mean and standard deviation.
     */
    fun reset() {
        data.clear()
        mean = 0.0
        stdDev = 0.0
    }
}
