package vet.inpulse.core.signalprocessing.ecg

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction
import org.apache.commons.math3.fitting.PolynomialCurveFitter
import org.apache.commons.math3.fitting.WeightedObservedPoints
import vet.inpulse.core.models.model.DFAResult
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
object DFA {

    /**
     * Performs detrended fluctuation analysis
     *
     * @param data Normalised ECG data
     * @param scale Array of integer scale values given as the number of samples to be included in each window for long-range sampling (exponents α)
     * @param m    Order of fitting ( 1 for linear, 2 for parabolic ). For linear increases in scaling, m=1. For nonlinear increases m≥2
     *
     * @return       The DFA test scale (α1 or/and α2) estimate for an incrementing (0,1,2,3,...,Lmax) testing scale i.e. a baseline case
     */
    fun dfa(data: FloatArray, scale: IntArray, m: Int): DFAResult {
        // Every scale must fit at least once in the data, otherwise a scale would get zero boxes
        // and its mean below would divide by zero. An empty scale array gives Int.MIN_VALUE here,
        // so it passes this check.
        if (data.size < Linear.max(scale)) {
            return DFAResult.Error.DataIsShortForThisScale
        }
        // a new data series x = cumsum(X-mean(X))
        val x = cumsum(data)

        // for each scale (test/incrementing scale N)
        val dataSize = x.size
        val scaleSize = scale.size
        val F1 = FloatArray(scaleSize)

        for (i in 0 until scaleSize) {
            // The entire series of data divided by the testing scale, and then rounded to the zero direction
            // Combine the amount of data in each scale NS=floor( dataSize/scale(i) )
            val tempSize = floor((dataSize / scale[i]).toDouble()).toInt() // for debug floor(-1.1)=-2   floor(1.9)=1

            // for temp
            val rms2 = FloatArray(tempSize)

            // splitting dataSeries into NS boxes without overlap
            // In each of the boxes for a total of NS boxes, perform the fitted curve construction and calculate the residuals
            // RMS value (sum of squares and then averaged, root num opens)
            for (j in 1..tempSize) {
                // Indices are 1-based and inclusive, so box j covers x[(j-1)*s .. j*s-1]; for s =
                // 4, box 2 covers x[4..7]. Trailing samples that do not fill a whole box are
                // dropped.
                val Idx_start = (j - 1) * scale[i] + 1
                val Idx_stop = j * scale[i]
                val X_ = FloatArray(Idx_stop - Idx_start + 1)
                val index = FloatArray(Idx_stop - Idx_start + 1)
                // The fit uses box-local positions 0..s-1 rather than absolute sample indices,
                // which keeps the polynomial terms small for large boxes.
                for (k in index.indices) {
                    index[k] = k.toFloat()
                }

                // part of the cumulative sum belonging to this box
                System.arraycopy(x, Idx_start - 1, X_, 0, Idx_stop - Idx_start + 1)

                // get Linear
                val dif2 = DoubleArray(index.size)
                // linear/polynomial Fitting
                val fitter = PolynomialCurveFitter.create(m)

                // A fresh point set is needed for every box, because WeightedObservedPoints
                // accumulates every point ever added to it.
                val A: WeightedObservedPoints = WeightedObservedPoints()//valueX, valueY

                for (k in index.indices) {
                    A.add(index[k].toDouble(), X_[k].toDouble())
                }
                // Create a polynomial
                val fitted =
                    PolynomialFunction(fitter.fit(A.toList()))

                // get Linear coordinates Y data
                for (k in index.indices) {
                    // Squared residual of the box profile from its own fitted trend.
                    dif2[k] =
                        (X_[k] - fitted.value(k.toDouble())) * (X_[k] - fitted.value(k.toDouble()))
                }

                // RMS value in each scale
                rms2[j - 1] = (sqrt(Linear.mean(dif2))
                        * sqrt(Linear.mean(dif2))).toFloat()
            }
            // F – RMS value in all scale
            F1[i] = sqrt(Linear.mean(rms2).toDouble()).toFloat()
        }

        // Each scale is mapped to log2(scale) against log2(F). A scale of 16 gives 4, and an F of
        // zero gives negative infinity.
        val logScale = DoubleArray(scaleSize)
        val logF = DoubleArray(scaleSize)

        // get Linear coordinates Y data
        val fitter = PolynomialCurveFitter.create(1)

        val points: WeightedObservedPoints = WeightedObservedPoints()//valueX, valueY

        for (i in 0 until scaleSize) {
            logScale[i] = Linear.log(scale[i], 2).toDouble()
            logF[i] = Linear.log(F1[i], 2).toDouble()
            points.add(logScale[i], logF[i])
        }
        // The log-log fit is always linear, so the returned coefficients are
        // [intercept, slope].
        val ds = fitter.fit(points.toList())

        val C = ds

        // The last coefficient is the highest-order term of the linear fit, which is the slope.
        return DFAResult.Success(C[C.size - 1].toFloat())
    }

    /**
     * Accumulate sum
     *
     * @param data Normalised ECG data
     *
     * @return
     *    data accumulate sum
     */
    fun cumsum(data: FloatArray): FloatArray {
        val size = data.size
        val csum = FloatArray(data.size)

        // Removing the mean first makes the profile end near zero, so a constant offset in the
        // input does not become a linear drift.
        val mean = Linear.mean(data)
        // k(t=0)= (X(t=0)-xave);  k(t=1)=  (X(t=0)-xave)+ (X(t+1) - xave); k(t=2)= (X(t=0)-xave)+ (X(t+1) - xave)+ (X(t+2) - xave) ... + k(t=i);
        csum[0] = data[0] - mean
        // Empty input fails at csum[0] with an index error before this loop runs.
        for (i in 1 until size) {
            csum[i] = csum[i - 1] + data[i] - mean
        }
        return csum
    }
}
