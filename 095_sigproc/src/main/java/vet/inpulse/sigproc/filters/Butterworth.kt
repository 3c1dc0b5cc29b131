package vet.inpulse.sigproc.filters

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/*
 * Butterworth coefficient design used by IIR.butter. Cutoffs are normalised to the Nyquist
 * frequency (0 to 1). The analog Butterworth prototype is moved to the wanted band with pre-warped
 * edges and then mapped to the z-plane with the bilinear transform. Coefficients are in ascending
 * powers of z^-1 and denominator[0] is 1. Numerators are unscaled: the matching sf* factor gives
 * unity gain in the passband (DC for low-pass and band-stop, Nyquist for high-pass, the centre
 * frequency for band-pass).
 */

private class Cpx(val re: Double, val im: Double) {
    operator fun plus(o: Cpx) = Cpx(re + o.re, im + o.im)
    operator fun minus(o: Cpx) = Cpx(re - o.re, im - o.im)
    operator fun times(o: Cpx) = Cpx(re * o.re - im * o.im, re * o.im + im * o.re)
    operator fun times(k: Double) = Cpx(re * k, im * k)
    /**
     * A zero divisor gives NaN or infinite parts, as Double division does; bilinear reaches it at
     * s = 1.
     */
    operator fun div(o: Cpx): Cpx {
        val d = o.re * o.re + o.im * o.im
        return Cpx((re * o.re + im * o.im) / d, (im * o.re - re * o.im) / d)
    }

    fun abs(): Double = hypot(re, im)
}

private val ONE = Cpx(1.0, 0.0)

private fun csqrt(c: Cpx): Cpx {
    val r = sqrt(c.abs())
    // Principal root: atan2 lies in (-pi, pi], so the real part is never negative. Callers use
    // both +d and -d, so the choice of root does not matter.
    val t = atan2(c.im, c.re) / 2
    return Cpx(r * cos(t), r * sin(t))
}

// Poles of the normalised analog Butterworth low-pass (cutoff 1 rad/s), all in the left half-plane
private fun prototypePoles(order: Int): List<Cpx> = List(order) { k ->
    val theta = PI * (2 * k + 1) / (2 * order)
    // theta runs from pi/(2n) to pi(2n-1)/(2n), so -sin(theta) is always negative. Order 2 gives
    // -0.707 ± 0.707i.
    Cpx(-sin(theta), cos(theta))
}

// Analog frequency that the bilinear transform maps onto the normalised digital frequency f
private fun warp(f: Float): Double = tan(PI * f / 2)

/**
 * The sampling period is folded into warp, so s maps to z = (1 + s)/(1 - s). Example: 40 Hz at fs
 * 500 is f = 0.16, and warp gives tan(0.08 pi) ≈ 0.257.
 */
private fun bilinear(s: Cpx): Cpx = (ONE + s) / (ONE - s)

// Expands prod(1 - r z^-1) over the roots; conjugate pairs leave only the real parts
private fun polyFromRoots(roots: List<Cpx>): DoubleArray {
    var c = listOf(ONE)
    for (r in roots) {
        val next = MutableList(c.size + 1) { Cpx(0.0, 0.0) }
        for (i in c.indices) {
            next[i] = next[i] + c[i]
            next[i + 1] = next[i + 1] - c[i] * r
        }
        c = next
    }
    // The result has roots.size + 1 coefficients, and the first is always 1.
    return DoubleArray(c.size) { c[it].re }
}

// Polynomial in z^-1 evaluated at the given value of z^-1
private fun evaluate(coefficients: DoubleArray, zInv: Cpx): Cpx {
    var result = Cpx(0.0, 0.0)
    var power = ONE
    for (c in coefficients) {
        result = result + power * c
        power = power * zInv
    }
    return result
}

private fun binomial(order: Int): DoubleArray {
    val out = DoubleArray(order + 1)
    out[0] = 1.0
    // Pascal's row from C(n,i) = C(n,i-1)(n-i+1)/i; order 4 gives 1, 4, 6, 4, 1.
    for (i in 1..order) out[i] = out[i - 1] * (order - i + 1) / i
    return out
}

private fun DoubleArray.toFloats() = FloatArray(size) { this[it].toFloat() }

private fun lowPassDenominator(order: Int, fcc: Float): DoubleArray {
    val wc = warp(fcc)
    return polyFromRoots(prototypePoles(order).map { bilinear(it * wc) })
}

private fun lowPassNumerator(order: Int): DoubleArray = binomial(order)

private fun highPassDenominator(order: Int, fcc: Float): DoubleArray {
    val wc = Cpx(warp(fcc), 0.0)
    // Low-pass to high-pass substitutes s -> wc/s, which sends each prototype pole p to wc/p.
    return polyFromRoots(prototypePoles(order).map { bilinear(wc / it) })
}

// (1 - z^-1)^order
private fun highPassNumerator(order: Int): DoubleArray =
    binomial(order).also { for (i in it.indices) if (i % 2 == 1) it[i] = -it[i] }

private fun bandPassDenominator(order: Int, f1: Float, f2: Float): DoubleArray {
    val w1 = warp(f1)
    val w2 = warp(f2)
    val bw = w2 - w1
    val w0Squared = w1 * w2
    // Substituting s -> (s^2 + w0^2)/(s bw) makes each prototype pole p two roots of s^2 - p bw s
    // + w0^2 = 0, so the filter has order 2n.
    val poles = prototypePoles(order).flatMap { p ->
        val pb = p * bw
        val d = csqrt(pb * pb - Cpx(4 * w0Squared, 0.0))
        listOf((pb + d) * 0.5, (pb - d) * 0.5)
    }
    return polyFromRoots(poles.map { bilinear(it) })
}

// (1 - z^-2)^order: zeros at DC and at Nyquist
private fun bandPassNumerator(order: Int): DoubleArray {
    val b = highPassNumerator(order)
    val out = DoubleArray(2 * order + 1)
    // (1 - z^-1)^n spread onto even powers is (1 - z^-2)^n; order 2 gives 1, 0, -2, 0, 1.
    for (i in b.indices) out[2 * i] = b[i]
    return out
}

private fun bandStopDenominator(order: Int, f1: Float, f2: Float): DoubleArray {
    val w1 = warp(f1)
    val w2 = warp(f2)
    val bw = Cpx(w2 - w1, 0.0)
    val w0Squared = w1 * w2
    // s -> s bw/(s^2 + w0^2) makes each pole p two roots of p s^2 - bw s + p w0^2 = 0.
    val poles = prototypePoles(order).flatMap { p ->
        val d = csqrt(bw * bw - p * p * (4 * w0Squared))
        val twoP = p * 2.0
        listOf((bw + d) / twoP, (bw - d) / twoP)
    }
    return polyFromRoots(poles.map { bilinear(it) })
}

// Cosine of the digital centre frequency of the band
private fun bandCentreCos(f1: Float, f2: Float): Double {
    val w0Squared = warp(f1) * warp(f2)
    // With w = tan(w0/2), cos(w0) = (1 - w^2)/(1 + w^2); the centre is where w^2 = w1 w2.
    return (1 - w0Squared) / (1 + w0Squared)
}

// (1 - 2 cos(w0) z^-1 + z^-2)^order: zeros on the unit circle at the centre frequency
private fun bandStopNumerator(order: Int, f1: Float, f2: Float): DoubleArray {
    val section = doubleArrayOf(1.0, -2 * bandCentreCos(f1, f2), 1.0)
    var out = doubleArrayOf(1.0)
    repeat(order) {
        val next = DoubleArray(out.size + 2)
        for (i in out.indices) for (j in section.indices) next[i + j] += out[i] * section[j]
        out = next
    }
    return out
}

internal fun denominatorCoefficientsButterworthLowPass(order: Int, fcc: Float): FloatArray =
    lowPassDenominator(order, fcc).toFloats()

internal fun numeratorCoefficientsButterworthLowPass(order: Int): FloatArray =
    lowPassNumerator(order).toFloats()

internal fun sfButterworthLowPass(order: Int, fcc: Float): Float =
    (lowPassDenominator(order, fcc).sum() / lowPassNumerator(order).sum()).toFloat()

internal fun denominatorCoefficientsButterworthHighPass(order: Int, fcc: Float): FloatArray =
    highPassDenominator(order, fcc).toFloats()

internal fun numeratorCoefficientsButterworthHighPass(order: Int): FloatArray =
    highPassNumerator(order).toFloats()

internal fun sfButterworthHighPass(order: Int, fcc: Float): Float {
    // At Nyquist z^-1 = -1, where (1 - z^-1)^order equals 2^order.
    val nyquist = Cpx(-1.0, 0.0)
    return (evaluate(highPassDenominator(order, fcc), nyquist).re /
            evaluate(highPassNumerator(order), nyquist).re).toFloat()
}

internal fun denominatorCoefficientsButterworthBandPass(order: Int, f1: Float, f2: Float): FloatArray =
    bandPassDenominator(order, f1, f2).toFloats()

internal fun numeratorCoefficientsButterworthBandPass(order: Int): FloatArray =
    bandPassNumerator(order).toFloats()

internal fun sfButterworthBandPass(order: Int, f1: Float, f2: Float): Float {
    val c = bandCentreCos(f1, f2)
    // z^-1 = e^(-i w0), with a non-negative sine because w0 lies between 0 and pi. Both values are
    // complex, so their magnitudes are compared.
    val zInv = Cpx(c, -sqrt(1 - c * c))
    return (evaluate(bandPassDenominator(order, f1, f2), zInv).abs() /
            evaluate(bandPassNumerator(order), zInv).abs()).toFloat()
}

internal fun denominatorCoefficientsButterworthBandStop(order: Int, f1: Float, f2: Float): FloatArray =
    bandStopDenominator(order, f1, f2).toFloats()

internal fun numeratorCoefficientsButterworthBandStop(order: Int, f1: Float, f2: Float): FloatArray =
    bandStopNumerator(order, f1, f2).toFloats()

internal fun sfButterworthBandStop(order: Int, f1: Float, f2: Float): Float =
    (bandStopDenominator(order, f1, f2).sum() / bandStopNumerator(order, f1, f2).sum()).toFloat()
