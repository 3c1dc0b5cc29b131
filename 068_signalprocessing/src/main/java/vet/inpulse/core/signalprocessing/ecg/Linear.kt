package vet.inpulse.core.signalprocessing.ecg

import kotlin.math.ln
import kotlin.math.sqrt

object Linear {

    /**
     * Calculate mean value
     *
     * @return mean data
     */
    fun mean(data: FloatArray): Float {
        var mean = 0f
        for (f in data) {
            mean += f
        }
        // Empty input gives NaN, because 0 divided by 0 is NaN.
        return mean / data.size
    }

    /**
     * Calculate mean value
     *
     * @return mean data
     */
    fun mean(data: DoubleArray): Double {
        var mean = 0.0
        for (f in data) {
            mean += f
        }
        return mean / data.size
    }

    /**
     * Calculate mean value
     *
     * @return mean data
     */
    fun mean(data: List<Float>): Double {
        var mean = 0.0
        for (f in data) {
            mean += f
        }
        return mean / data.size
    }

    /**
     * Calculate SDNN value
     *
     * @return SDNN (standard deviation) of data
     */
    fun sdnn(data: FloatArray): Float {
        var ret = 0f
        val mean = mean(data)
        for (f in data) {
            ret += (f - mean) * (f - mean)
        }
        // This is the population standard deviation, dividing by size rather than size-1. For
        // [1,3] it gives 1.
        return sqrt((ret / data.size).toDouble()).toFloat()
    }

    /**
     * Calculate SDNN value
     *
     * @return SDNN (standard deviation) of data
     */
    fun sdnn(data: DoubleArray): Double {
        var ret = 0.0
        val mean = mean(data)
        for (f in data) {
            ret += (f - mean) * (f - mean)
        }
        return sqrt((ret / data.size))
    }

    /**
     * Calculate RMSSD value
     *
     * @return RMSSD (Root mean square of successive differences) data
     */
    fun rmssd(data: FloatArray): Float {
        var ret = 0f
        var temp = 0f
        for (i in 1 until data.size) {
            temp = data[i] - data[i - 1]
            ret += temp * temp
        }
        // For a single element, 0 divided by 0 gives NaN. For empty input the divisor is -1, and
        // the square root of -0 returns -0.
        return sqrt((ret / (data.size - 1)).toDouble()).toFloat()
    }

    /**
     * Calculate RMSSD value
     *
     * @return RMSSD (Root mean square of successive differences) data
     */
    fun rmssd(data: DoubleArray): Double {
        var ret = 0.0
        var temp = 0.0
        for (i in 1 until data.size) {
            temp = data[i] - data[i - 1]
            ret += temp * temp
        }
        return sqrt((ret / (data.size - 1)))
    }

    /**
     * Returns the sum of all elements in the current float array.
     */
    fun sum(data: FloatArray): Float {
        var sum = 0f
        for (d in data) {
            sum += d
        }
        return sum
    }

    /**
     * Returns the sum of all elements in the current double array.
     */
    fun sum(data: DoubleArray): Double {
        var sum = 0.0
        for (d in data) {
            sum += d
        }
        return sum
    }

    /**
     * Returns the maximum value that can be found in the current float array, or the float with the smallest (most
     * negative) value if the array is empty.
     */
    fun max(data: FloatArray): Float {
        // -Float.MAX_VALUE is the most negative finite float. Float.MIN_VALUE would be the
        // smallest positive float instead.
        var maximum = -Float.MAX_VALUE
        for (d in data) {
            if (d > maximum) {
                maximum = d
            }
        }
        return maximum
    }

    /**
     * Returns the maximum value that can be found in the current int array, or the int with the lowest
     * value if the array is empty.
     */
    fun max(data: IntArray): Int {
        var maximum = Int.MIN_VALUE
        for (d in data) {
            if (d > maximum) {
                maximum = d
            }
        }
        return maximum
    }

    /**
     * Returns the minimum value that can be found in the current float array, or the largest float value if the
     * array is empty.
     */
    fun min(data: FloatArray): Float {
        var minimum = Float.MAX_VALUE
        for (d in data) {
            if (d < minimum) {
                minimum = d
            }
        }
        return minimum
    }

    /**
     * Returns the logarithm of x for the given base
     */
    fun log(x: Int, base: Int): Float {
        // Change of base: log2(8) = ln 8 / ln 2 = 3. Zero gives negative infinity, and a negative
        // value or a base of 1 gives NaN or an infinite result.
        return (ln(x.toDouble()) / ln(base.toDouble())).toFloat()
    }

    /**
     * Returns the logarithm of x for the given base
     */
    fun log(x: Float, base: Int): Float {
        return (ln(x.toDouble()) / ln(base.toDouble())).toFloat()
    }

    /**
     * Returns the logarithm of x for the given base
     */
    fun log(x: Double, base: Int): Double {
        return ln(x) / ln(base.toDouble())
    }
}
