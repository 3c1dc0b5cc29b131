/*
 * Builds IIR filter coefficient sets. Each builder turns a frequency and sampling rate into k =
 * tan(π·f/fs) and a normaliser through calcKAndNorm, then wraps the coefficients in a first-order
 * section or a biquad. The N-order Butterworth builders pass the single-section builders as
 * lambdas to nOrderButterworth, which picks a Q for each biquad and cascades the sections.
 * bandPassButterNOrder joins a high-pass and a low-pass result with combine.
 */
package vet.inpulse.math.filter

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sqrt
import kotlin.math.tan
import vet.inpulse.shared.utils.InpulseExperimental

@InpulseExperimental
object Iir {

    /**
     * About 0.7071; used by the single-biquad Butterworth builders and for order 2 in
     * nOrderButterworth.
     */
    val butterworthQFactor = 1/sqrt(2.0)

    private fun calcKAndNorm(cutoffFrequency: Double, samplingFrequency: Double, qFactor: Double): KAndNorm {
        // f must stay below fs/2, since k grows without bound as f approaches it. Example: f=1000
        // and fs=4000 give k=tan(π/4)=1, and with Q≈0.7071 norm=1/3.4142≈0.2929.
        val k = tan(PI * cutoffFrequency / samplingFrequency)
        val norm = 1 / (1 + k / qFactor + k * k)
        return KAndNorm(k, norm)
    }

    fun lowPass2ndOrder(cutoffFrequency: Double, samplingFrequency: Double, qFactor: Double): Filter {
        val (k, norm) = calcKAndNorm(cutoffFrequency, samplingFrequency, qFactor)
        // With k=1 and norm≈0.2929 this gives a0≈0.2929, a1≈0.5858, b1=0 and b2≈0.1716; a0+a1+a2
        // and 1+b1+b2 both equal 4k²·norm.
        val a0 = k * k * norm
        val a1 = 2 * a0
        val a2 = a0
        // The four biquad builders share these b1 and b2 expressions; notch reuses its a1 as b1,
        // which is the same value.
        val b1 = 2 * (k * k - 1) * norm
        val b2 = (1 - k / qFactor + k * k) * norm
        return Filter.Single.Biquad(a0, a1, a2, b1, b2)
    }

    fun lowPassButter2ndOrder(cutoffFrequency: Double, samplingFrequency: Double): Filter {
        return lowPass2ndOrder(cutoffFrequency, samplingFrequency, butterworthQFactor)
    }

    fun highPass2ndOrder(cutoffFrequency: Double, samplingFrequency: Double, qFactor: Double): Filter {
        val (k, norm) = calcKAndNorm(cutoffFrequency, samplingFrequency, qFactor)
        val a0 = 1 * norm
        val a1 = -2 * a0
        val a2 = a0
        val b1 = 2 * (k * k - 1) * norm
        val b2 = (1 - k / qFactor + k * k) * norm
        return Filter.Single.Biquad(a0, a1, a2, b1, b2)
    }

    fun highPassButter2ndOrder(cutoffFrequency: Double, samplingFrequency: Double): Filter {
        return highPass2ndOrder(cutoffFrequency, samplingFrequency, butterworthQFactor)
    }

    fun bandPass2ndOrder(centerFrequency: Double, samplingFrequency: Double, qFactor: Double): Filter {
        val (k, norm) = calcKAndNorm(centerFrequency, samplingFrequency, qFactor)
        // a1 is zero and a2 is -a0, so both a0+a1+a2 and a0-a1+a2 are zero.
        val a0 = k / qFactor * norm
        val a1 = 0.0
        val a2 = -a0
        val b1 = 2 * (k * k - 1) * norm
        val b2 = (1 - k / qFactor + k * k) * norm
        return Filter.Single.Biquad(a0, a1, a2, b1, b2)
    }

    fun notch2ndOrder(centerFrequency: Double, samplingFrequency: Double, qFactor: Double): Filter {
        val (k, norm) = calcKAndNorm(centerFrequency, samplingFrequency, qFactor)
        val a0 = (1 + k * k) * norm
        val a1 = 2 * (k * k - 1) * norm
        val a2 = a0
        val b1 = a1
        val b2 = (1 - k / qFactor + k * k) * norm
        return Filter.Single.Biquad(a0, a1, a2, b1, b2)
    }

    fun lowPass1stOrder(cutoffFrequency: Double, samplingFrequency: Double): Filter {
        // Only k is destructured; the Q of 1.0 affects only norm, which first-order sections do
        // not use.
        val (k) = calcKAndNorm(cutoffFrequency, samplingFrequency, 1.0)
        // This simplifies to k/(k+1); k=1 gives a0=a1=0.5 and b1=0.
        val a0 = 1 / (1 + 1 / k)
        val a1 = a0
        val b1 = (1 - 1 / k) * a0
        return Filter.Single.FirstOrder(a0, a1, b1)
    }

    fun highPass1stOrder(cutoffFrequency: Double, samplingFrequency: Double): Filter {
        val (k) = calcKAndNorm(cutoffFrequency, samplingFrequency, 1.0)
        // With k=1: a0=0.5, a1=-0.5, b1=0.
        val a0 = 1 / (1 + k)
        val a1 = -a0
        val b1 = (k - 1) * a0
        return Filter.Single.FirstOrder(a0, a1, b1)
    }


    /**
     * Orders 1 and 2 return a single section. Higher orders return a cascade of biquads followed
     * by at most one first-order section, all at the same cutoff and differing only in Q.
     */
    private fun nOrderButterworth(
        order: Int,
        cutoffFrequency: Double,
        samplingFrequency: Double,
        provideFirstOrder: (Double, Double) -> Filter.Single,
        provideSecondOrder: (Double, Double, Double) -> Filter.Single
    ): Filter {
        require(order >= 1) { "Invalid order: $order. Must be >= 1." }
        return when (order) {
            1 -> {
                provideFirstOrder(cutoffFrequency, samplingFrequency)
            }
            2 -> {
                provideSecondOrder(cutoffFrequency, samplingFrequency, butterworthQFactor)
            }
            else -> {
                require(order >= 1) { "order < 1" }
                // Odd orders need one first-order section in addition to the biquads
                val numFirstOrder = order % 2
                val numBiquads = (order - numFirstOrder) / 2
                val deltaPi = PI / order
                // Biquad angles step by π/order, starting at π/order for odd orders and
                // π/(2·order) for even ones. Order 4 gives π/8 and 3π/8, so Q≈0.541 and Q≈1.307.
                // Order 3 gives one biquad with Q=1, then one first-order section.
                val firstPi = if(numFirstOrder > 0) deltaPi else PI / (order * 2)
                val filters: List<Filter.Single> = List(numBiquads) { i ->
                    val fPi = firstPi + deltaPi * i
                    val qFactor = 1 / (2 * cos(fPi))
                    provideSecondOrder(cutoffFrequency, samplingFrequency, qFactor)
                }.let {
                    if (numFirstOrder > 0)
                        it + provideFirstOrder(cutoffFrequency, samplingFrequency)
                    else
                        it
                }
                return Filter.Cascaded(filters.toTypedArray())
            }
        }
    }

    /**
     * The casts hold because both builders construct Filter.Single subclasses, though they are
     * declared to return Filter.
     */
    fun lowPassButterNOrder(order: Int, cutoffFrequency: Double, samplingFrequency: Double): Filter {
        return nOrderButterworth(
            order, cutoffFrequency, samplingFrequency, { fc, fs ->
                lowPass1stOrder(fc, fs) as Filter.Single
            }, { fc, fs, q ->
                lowPass2ndOrder(fc, fs, q) as Filter.Single
            }
        )
    }

    fun highPassButterNOrder(order: Int, cutoffFrequency: Double, samplingFrequency: Double): Filter {
        return nOrderButterworth(
            order, cutoffFrequency, samplingFrequency, { fc, fs ->
                highPass1stOrder(fc, fs) as Filter.Single
            }, { fc, fs, q ->
                highPass2ndOrder(fc, fs, q) as Filter.Single
            }
        )
    }

    fun bandPassButterNOrder(
        order: Int,
        highPassFrequency: Double, lowPassFrequency: Double, samplingFrequency: Double
    ): Filter {
        val highPass = highPassButterNOrder(order, highPassFrequency, samplingFrequency)
        val lowPass = lowPassButterNOrder(order, lowPassFrequency, samplingFrequency)
        return highPass.combine(lowPass)
    }

    private data class KAndNorm(val k: Double, val norm: Double)
}
