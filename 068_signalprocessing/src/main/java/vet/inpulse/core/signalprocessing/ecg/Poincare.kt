package vet.inpulse.core.signalprocessing.ecg

import vet.inpulse.math.stddev
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sqrt

object Poincare {
    /**
     * This function calculates Poincare plot basic parameters
     *
     * @param data original data
     *
     * @return 0 - SD1, 1 - SD2, 2 - area, 3 - logrel, 4 - alpha
     */
    fun calculateParameters(data: FloatArray): FloatArray {
        // At least two successive pairs are needed for the deviations below to be computed.
        require(data.size > 2) { "Data must have at least 3 elements" }

        val returnParam = FloatArray(5)
        val X1 = FloatArray(data.size - 1)
        val X1_ = FloatArray(data.size - 1)
        val X2 = FloatArray(data.size - 1)
        val X2_ = FloatArray(data.size - 1)

        // X1 original data without last el
        // X2 original data without first el
        data.copyInto(X1, 0, 0, X1.size)
        data.copyInto(X2, 0, 1, data.size)

        // compute XI = 1/sqrt(2)*(X-X_) & XI+1 = 1/sqrt(2)*(X+X_)
        for (i in X1.indices) {
            // Rotates each point (x_i, x_i+1) by 45°. The perpendicular spread becomes SD1 and the
            // spread along the identity line becomes SD2.
            X1_[i] = (X1[i] - X2[i]) / sqrt(2.0f.toDouble()).toFloat()
            X2_[i] = (X1[i] + X2[i]) / sqrt(2.0f.toDouble()).toFloat()
        }

        val x1Dev = stddev(X1_)
        val x2Dev = stddev(X2_)

        returnParam[0] = x1Dev
        returnParam[1] = x2Dev
        // The area value is sqrt(SD1² + SD2²)/√2. For SD1 = 3 and SD2 = 4 this gives 5/√2 ≈ 3.54.
        returnParam[2] = (sqrt((x1Dev.pow(2) + x2Dev.pow(2)).toDouble()).toFloat() / sqrt(2.0))
            .toFloat()
        // When SD1 or SD2 is zero, log10(0) gives negative infinity.
        returnParam[3] = log10((x1Dev * x2Dev).toDouble()).toFloat()
        // When SD1 is zero the ratio is infinite, or NaN if SD2 is also zero.
        returnParam[4] = x2Dev / x1Dev

        return returnParam
    }
}
