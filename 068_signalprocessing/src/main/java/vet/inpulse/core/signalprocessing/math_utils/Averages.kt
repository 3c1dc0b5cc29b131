/*
 * Arithmetic, geometric and harmonic means over float arrays or lists; the geometric means take
 * the nth root of the running product.
 */
package vet.inpulse.core.signalprocessing.math_utils

import kotlin.math.ln
import kotlin.math.pow

class Averages {
    companion object {
        private fun nthRoot(num: Float, root: Float): Float {
            // Computes the root as e raised to ln(num)/root, so a zero product gives 0 and a
            // negative product gives NaN.
            return kotlin.math.E.pow(ln(num.toDouble()) / root).toFloat()
        }
        fun getArithmeticMean(values: FloatArray): Float {
            var sum = 0f
            for (value in values) sum += value
            // An empty array divides 0 by 0 and returns NaN, while the list overload returns 0.
            return sum / values.size
        }

        fun getGeometricMean(values: FloatArray): Float {
            var product: Float = values[0]
            for (i in 1 until values.size) product *= values[i]
            return nthRoot(product, values.size.toFloat())
        }

        fun getHarmonicMean(values: FloatArray): Float {
            var sumInverses = 0f
            for (value in values) sumInverses += 1f / value
            return values.size / sumInverses
        }

        fun getArithmeticMean(values: List<Float>): Float {
            if(values.isEmpty()) return 0f
            return values.sum() / values.size
        }

        fun getGeometricMean(values: List<Float>): Float {
            // reduce needs at least one value; for 2 and 8, the product 16 with root 2 gives 4.
            val product = values.reduce(Float::times)
            return nthRoot(product, values.size.toFloat())
        }

        fun getHarmonicMean(values: List<Float>): Float {
            require(values.isNotEmpty())
            throw UnsupportedOperationException("Not implemented yet.")
        }
    }

}
