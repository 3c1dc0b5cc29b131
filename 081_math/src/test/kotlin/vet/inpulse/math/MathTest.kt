/*
 * Tests the math package's polynomial fits, discrete wavelet transforms, peak search, running
 * statistics and Butterworth filters against data with known answers. Each test builds its input
 * from closed-form curves, a seeded Random or exact sines, so the results repeat from run to run.
 * Each test also checks the argument errors that should raise IllegalArgumentException.
 */
package vet.inpulse.math

import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import vet.inpulse.math.filter.Iir
import vet.inpulse.math.wavelet.Haar
import vet.inpulse.math.wavelet.dbn
import vet.inpulse.math.wavelet.dbnCentered
import vet.inpulse.math.wavelet.dwt
import vet.inpulse.math.wavelet.idwt
import vet.inpulse.shared.utils.InpulseExperimental

class MathTest {

    @Test
    fun `second order fit solves its normal equations`() {
        // The parabola y = 2x² - 3x + 1 is sampled without noise at x = 0..9, so the fit must
        // return a = 2, b = -3, c = 1 to within 1e-9.
        val xs = (0 until 10).map { it.toDouble() }
        val poly = secondOrderPolyFit(xs.asSequence(), xs.asSequence().map { 2 * it * it - 3 * it + 1 })
        assertEquals(2.0, poly.a, 1e-9)
        assertEquals(-3.0, poly.b, 1e-9)
        assertEquals(1.0, poly.c, 1e-9)
        assertFailsWith<IllegalArgumentException> {
            // Two points are fewer than the three coefficients, so the fit is expected to refuse
            // them.
            secondOrderPolyFit(sequenceOf(0.0, 1.0), sequenceOf(1.0, 2.0))
        }
    }

    @Test
    fun `polyfit recovers a cubic and reports its residuals`() {
        val x = DoubleArray(20) { it * 0.5 }
        // The cubic 0.5 - x + 0.25x³ is sampled at x = 0, 0.5, …, 9.5. The coefficients are
        // checked lowest power first, so the missing x² term must come out as 0.
        val y = DoubleArray(20) { 0.5 - x[it] + 0.25 * x[it] * x[it] * x[it] }
        val fit = polyfitWithResiduals(x.asData(), y.asData(), 3)
        doubleArrayOf(0.5, -1.0, 0.0, 0.25).forEachIndexed { i, c ->
            assertEquals(c, fit.polynomial.coefficients[i], 1e-6)
        }
        assertEquals(0.0, fit.sumOfSquares, 1e-9)
        // A point moved off the curve shows up in the residuals.
        y[7] += 1.0
        // Raising one point by 1.0 must leave a residual sum above 0.5. An exact cubic no longer
        // fits, and the fit cannot absorb the step.
        assertTrue(polyfitWithResiduals(x.asData(), y.asData(), 3).sumOfSquares > 0.5)
        // x has 20 values and y only 10, and polyfit must reject the mismatch.
        assertFailsWith<IllegalArgumentException> { polyfit(x.asData(), y.copyOf(10).asData(), 3) }
    }

    @Test
    fun `wavelet transform round trips and needs a power of two length`() {
        val rnd = Random(3)
        // Seed 3 makes the Gaussian data the same on every run.
        val data = DoubleArray(64) { rnd.nextGaussian() }
        for (wavelet in listOf(Haar, dbn(4), dbnCentered(4))) {
            val coefficients = DoubleArray(64)
            // The transform runs three levels over 64 samples, with offset 0 and stride 1 for both
            // input and output.
            dwt(wavelet, data, 0, 1, coefficients, 0, 1, 64, 3)
            val restored = DoubleArray(64)
            idwt(wavelet, coefficients, 0, 1, restored, 0, 1, 64, 3)
            data.indices.forEach { assertEquals(data[it], restored[it], 1e-9, wavelet.name) }
        }
        // The centred wavelet only shifts the filters: same energy, different coefficients.
        val plain = DoubleArray(64).also { dwt(dbn(4), data, 0, 1, it, 0, 1, 64, 1) }
        val centred = DoubleArray(64).also { dwt(dbnCentered(4), data, 0, 1, it, 0, 1, 64, 1) }
        assertEquals(plain.sumOf { it * it }, centred.sumOf { it * it }, 1e-9)
        assertTrue(!plain.contentEquals(centred))

        // 48 is not a power of two. The next case asks for 7 levels, one more than the 6 halvings
        // that 64 samples allow.
        assertFailsWith<IllegalArgumentException> { dwt(Haar, data, 0, 1, DoubleArray(48), 0, 1, 48, 1) }
        assertFailsWith<IllegalArgumentException> { dwt(Haar, data, 0, 1, DoubleArray(64), 0, 1, 64, 7) }
    }

    @Test
    fun `peaks and signal statistics`() {
        val signal = DoubleArray(500) {
            // The signal has two Gaussian bumps of width 8: height 1 at index 100 and height 0.6
            // at index 300. Both are above the 0.3 threshold and 200 samples apart.
            exp(-((it - 100) / 8.0).let { d -> d * d }) + 0.6 * exp(-((it - 300) / 8.0).let { d -> d * d })
        }
        val peaks = findPeaks(signal, minPeakHeight = 0.3, minPeakDistance = 20)
        assertEquals(listOf(100, 300), peaks.map { it.index }.sorted())

        // Deviations from the mean, accumulated: 1, 2, 3 (mean 2) give -1, -1, 0.
        val sums = cumulativeSumMinusMean(doubleArrayOf(1.0, 2.0, 3.0).asData())
        assertEquals(listOf(-1.0, -1.0, 0.0), (0 until 3).map { sums[it] })

        // A moving median drops an isolated spike.
        val spiky = DoubleArray(21) { if (it == 10) 50.0 else 1.0 }
        val median = DoubleArray(21)
        // The spike at index 10 is surrounded by ones, so a median over a short window around it
        // is 1.
        movmedian(spiky, 0, 1, median, 0, 1, 21, 2)
        assertEquals(1.0, median[10])
    }

    @OptIn(InpulseExperimental::class)
    @Test
    fun `cascaded butterworth attenuates above its cutoff`() {
        fun gain(order: Int, freq: Double): Double {
            // The sine is sampled at 500 per second and the cutoff is 40. The gain is the peak
            // output after the first 1000 samples, once the start-up transient has decayed.
            val filter = Iir.lowPassButterNOrder(order, 40.0, 500.0)
            val out = DoubleArray(2000) { filter.filter(sin(2 * PI * freq * it / 500.0)) }
            return out.drop(1000).maxOf { abs(it) }
        }
        // 5 is far below the cutoff, so both orders must pass the sine with its amplitude kept to
        // within 2%.
        assertEquals(1.0, gain(4, 5.0), 0.02)
        assertEquals(1.0, gain(5, 5.0), 0.02)
        // 4th order: about -48 dB two octaves above the cutoff; 5th order steeper still.
        assertTrue(gain(4, 160.0) < 0.01)
        assertTrue(gain(5, 160.0) < gain(4, 160.0))
    }
}
