@file:JvmName("DFAKt")

package vet.inpulse.core.signalprocessing.ecg

import vet.inpulse.core.models.model.DFAResult
import vet.inpulse.math.asData
import vet.inpulse.math.cumulativeSumMinusMean
import vet.inpulse.math.polyfit
import vet.inpulse.math.polyfitWithResiduals
import kotlin.math.floor
import kotlin.math.sqrt

/**
 * DFA consists of 4 main steps – calculating an integral [integration method :] of the
 * sequence n[i], calculating RMS deviation from the local trend (y values) inside the
 * boxes with the size of (n), averaging of the RMS values for all boxes in the sample
 * and calculating a double log plot of (log (n), log (F (n))). F(n) is a slope of a least
 * squares fit line to the plot. The latter is knows as the first DFA scaling exponent
 * α1.
 */

/**
 * Performs detrended fluctuation analysis
 *
 * @param data Normalised ECG data
 * @param scale Array of integer scale values given as the number of samples to be included in each window for long-range sampling (exponents α)
 * @param m    Order of fitting ( 1 for linear, 2 for parabolic ). For linear increases in scaling, m=1. For nonlinear increases m≥2
 *
 * @return       The DFA test scale (α1 or/and α2) estimate for an incrementing (0,1,2,3,...,Lmax) testing scale i.e. a baseline case
 */
fun dfaCommon(data: FloatArray, scale: IntArray, m: Int): DFAResult {
    // An empty scale array makes the maximum Int.MIN_VALUE, so the check passes.
    if (data.size < Linear.max(scale)) {
        return DFAResult.Error.DataIsShortForThisScale
    }

    // a new data series x = cumsum(X-mean(X))
    val x = cumulativeSumMinusMean(data.asData()).toDoubleArray()

    // for each scale (test/incrementing scale N)
    val scaleSize = scale.size
    // The box count comes from the input length, which matches the length of the profile x.
    val dataSize = data.size
    val frequencies = DoubleArray(scaleSize)

    for (i in 0 until scaleSize) {
        // The entire series of data divided by the testing scale, and then rounded to the zero direction
        // Combine the amount of data in each scale NS=floor( dataSize/scale(i) )
        val tempSize = floor((dataSize / scale[i]).toDouble()).toInt() // for debug floor(-1.1)=-2   floor(1.9)=1

        // for temp
        val rootMeanSquared = DoubleArray(tempSize)

        // splitting dataSeries into NS boxes without overlap
        // In each of the boxes for a total of NS boxes, perform the fitted curve construction and calculate the residuals
        // RMS value (sum of squares and then averaged, root num opens)
        for (j in 1..tempSize) {
            // Box j spans the half-open range [(j-1)*s, j*s). With s = 4 and 10 samples, two boxes
            // are made and the last 2 samples are unused.
            val indexStart = (j - 1) * scale[i] + 1
            val indexStop = j * scale[i]
            val xPart = x.copyOfRange(
                fromIndex = indexStart - 1,
                toIndex = indexStop
            )
            val index = DoubleArray(xPart.size) { it.toDouble() }
            // The third component is used as the residual sum of squares of the box fit. Dividing
            // by the box length gives the mean squared residual, not yet a root.
            val sumSquares = polyfitWithResiduals(index.asData(), xPart.asData(), m).component3()
            // This stores a mean square. The square root is taken only after averaging over all
            // boxes.
            rootMeanSquared[j - 1] = sumSquares / xPart.size
        }
        // F – RMS value in all scale
        frequencies[i] = sqrt(Linear.mean(rootMeanSquared))
    }

    // get Linear coordinates Y data
    val logScale = DoubleArray(scaleSize) { Linear.log(scale[it].toDouble(), 2) }
    // When a scale has zero fluctuation, its log becomes negative infinity and that value goes
    // into the fit.
    val logF = DoubleArray(scaleSize) { Linear.log(frequencies[it], 2) }
    // The log-log fit is linear, so the last coefficient is the slope, which is the scaling exponent.
    val coefficients = polyfit(logScale.asData(), logF.asData(), 1)
    val ret = coefficients.coefficients[coefficients.coefficients.lastIndex].toFloat()
    return DFAResult.Success(ret)
}
