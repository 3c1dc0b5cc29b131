/*
 * Builds numerator and denominator coefficient arrays for Butterworth, notch and baseline-tracking
 * filters. Out-of-range frequencies are rejected with a SigProcException of type
 * LIBSIGPROC_INVALID_INPUT. The object holds no state, so its functions can be called in any
 * order.
 */
package vet.inpulse.sigproc.filters

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import vet.inpulse.sigproc.core.SigProcErrorType
import vet.inpulse.sigproc.core.SigProcException

object IIR {

    fun butter(order: Int, fc1: Float, fc2: Float, fs: Int, filter: IIR_TYPE): FilterCoeff {

        // fs / 2 is integer division, so for an odd fs the upper limit rounds down; fc2 is only
        // checked for the band types.
        if (order > 0 &&
                !(fc1 <= 0) && !(fc1 >= fs / 2)
        ) {

            // cast to float the denominators
            val fcc: Float = fc1 / (fs / 2).toFloat()
            val fcc2: Float = fc2 / (fs / 2).toFloat()

            when (filter) {
                IIR_TYPE.LOW_PASS -> {
                    val denominator = denominatorCoefficientsButterworthLowPass(order, fcc)
                    val numerator = numeratorCoefficientsButterworthLowPass(order)

                    val sf = sfButterworthLowPass(order, fcc)
                    // Assumes the numerator has order + 1 entries; each entry is multiplied by the
                    // factor from sfButterworthLowPass.
                    for (i in 0..order)
                        numerator[i] *= sf

                    return FilterCoeff(numerator, denominator)
                }

                IIR_TYPE.HIGH_PASS -> {
                    val denominator = denominatorCoefficientsButterworthHighPass(order, fcc)
                    val numerator = numeratorCoefficientsButterworthHighPass(order)

                    val sf = sfButterworthHighPass(order, fcc)
                    for (i in 0..order)
                        numerator[i] *= sf

                    return FilterCoeff(numerator, denominator)
                }

                IIR_TYPE.BAND_PASS -> {
                    // The band types also require fc1 < fc2 < fs / 2.
                    if (
                        !(fc2 >= fs / 2)
                        && !(fc1 >= fc2)
                    ) {
                        val denominator = denominatorCoefficientsButterworthBandPass(order, fcc, fcc2)
                        val numerator = numeratorCoefficientsButterworthBandPass(order)

                        val sf = sfButterworthBandPass(order, fcc, fcc2)
                        for (i in numerator.indices) numerator[i] = numerator[i] * sf

                        return FilterCoeff(numerator, denominator)
                    } else
                        throw SigProcException(SigProcErrorType.LIBSIGPROC_INVALID_INPUT)
                }

                IIR_TYPE.BAND_STOP -> {
                    if (
                        !(fc2 >= fs / 2)
                        && !(fc1 >= fc2)
                    ) {
                        val denominator = denominatorCoefficientsButterworthBandStop(order, fcc, fcc2)
                        val numerator = numeratorCoefficientsButterworthBandStop(order, fcc, fcc2)

                        val sf = sfButterworthBandStop(order, fcc, fcc2)
                        for (i in numerator.indices) numerator[i] = numerator[i] * sf

                        return FilterCoeff(numerator, denominator)

                    } else
                        throw SigProcException(SigProcErrorType.LIBSIGPROC_INVALID_INPUT)
                }
            }
        } else
            throw SigProcException(SigProcErrorType.LIBSIGPROC_INVALID_INPUT)
    }

    fun notch(notchFreq: Number, fs: Int, notchWidth: Int): FilterCoeff {
        if (
                !(notchWidth <= 0) &&
                !(notchFreq.toFloat() <= 0) &&
                !(notchFreq.toFloat() >= fs / 2) &&
                fs > 0
        ) {
            // pulsatia
            val Wd: Double = 2 * Math.PI / fs * notchFreq.toFloat()
            // With Wd as the notch frequency in radians per sample, r is the pole radius, which is
            // nearer 1 for a narrower notch: fs = 250 with a width of 1 gives r of about 0.9874.
            val r: Double = 1 - PI * (notchWidth) / fs.toDouble()
            val cosw: Double = cos(Wd)

            // Scales the numerator so the gain at zero frequency is 1, because b(2 - 2cos Wd)
            // equals 1 - 2r cos Wd + r squared.
            val b = abs(1 - 2 * r * cosw + r * r) / (2 * abs(1 - cosw))

            // Zeros sit on the unit circle at ±Wd and poles sit at radius r on the same angles, so
            // attenuation concentrates near notchFreq.
            val numerator = FloatArray(3)
            numerator[0] = b.toFloat()
            numerator[1] = (- 2 * b * cosw).toFloat()
            numerator[2] = b.toFloat()

            val denominator = FloatArray(3)
            denominator[0] = 1.0f
            denominator[1] = (- 2 * r * cosw).toFloat()
            denominator[2] = (r * r).toFloat()

            return FilterCoeff(numerator, denominator)
        } else
            throw SigProcException(SigProcErrorType.LIBSIGPROC_INVALID_INPUT)
    }

    @Throws(SigProcException::class)
    fun baselineCoeff(fs: Int, baselineFreq: Float): FilterCoeff {
        // A baselineFreq of 0 is accepted and gives alpha of about 1, so the numerator is about 0.
        if (!(baselineFreq < 0) && fs > 0) {

            val k = 0.7f
            // fc is baselineFreq relative to Nyquist; fs = 250 and baselineFreq = 0.5 give fc =
            // 0.004 and alpha of about 0.981.
            val fc = (2 * baselineFreq / fs)
            val alpha = (1 - k * cos(Math.PI * fc) - sqrt(2 * k * (1 - cos(Math.PI * fc)) - k * k * sin(Math.PI * fc) * sin(Math.PI * fc))) / (1 - k)

            // b = [1 - alpha] and a = [1, -alpha] form a single pole at alpha with unity gain at
            // zero frequency.
            val numerator = FloatArray(1)
            numerator[0] = (1 - alpha).toFloat()

            val denominator = FloatArray(2)
            denominator[0] = 1.0f
            denominator[1] = -alpha.toFloat()

            return FilterCoeff(numerator, denominator)
        } else
            throw SigProcException(SigProcErrorType.LIBSIGPROC_INVALID_INPUT)
    }
}
