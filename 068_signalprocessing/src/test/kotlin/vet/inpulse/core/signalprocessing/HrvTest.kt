/*
 * Checks the heart rate variability maths on series whose answers are known by hand or by shape:
 * mean, SDNN and RMSSD, Poincaré SD1 and SD2, sample and approximate entropy, and the DFA
 * exponent. Random series use fixed seeds, so every run sees the same data and the tolerances stay
 * stable.
 */
package vet.inpulse.core.signalprocessing

import java.util.Random
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import vet.inpulse.core.models.model.DFAResult
import vet.inpulse.core.signalprocessing.ecg.DFA
import vet.inpulse.core.signalprocessing.ecg.Entropy
import vet.inpulse.core.signalprocessing.ecg.Linear
import vet.inpulse.core.signalprocessing.ecg.Poincare
import vet.inpulse.core.signalprocessing.ecg.dfaCommon

class HrvTest {

    @Test
    fun `time domain and Poincare parameters of an RR series`() {
        val rr = floatArrayOf(800f, 820f, 790f, 810f, 780f)
        // The sum is 4000 over 5 values, exactly 800, so no tolerance is needed.
        assertEquals(800f, Linear.mean(rr))
        // Population standard deviation: deviations 0, 20, -10, 10, -20.
        assertEquals(sqrt(1000f / 5), Linear.sdnn(rr), 1e-3f)
        // Successive differences 20, -30, 20, -30.
        assertEquals(sqrt(2600f / 4), Linear.rmssd(rr), 1e-3f)

        // Poincare: SD1 is the spread across the identity line, SD2 along it. A series alternating
        // between two values has all its variability across the line.
        val alternating = FloatArray(40) { if (it % 2 == 0) 700f else 760f }
        // List destructuring reads positions 0, 1 and 4, so the list must have at least five
        // entries.
        val (sd1, sd2, _, _, ratio) = Poincare.calculateParameters(alternating).toList()
        // By the usual definition SD1 is the standard deviation of successive differences over √2:
        // jumps of ±60 give about 42.4.
        assertTrue(sd1 > 40f, "SD1 $sd1")
        assertEquals(0f, sd2, 1e-3f)
        assertEquals(0f, ratio, 1e-3f)
        // A slow drift has all its variability along the line.
        val drift = FloatArray(40) { 700f + 2f * it }
        val (sd1Drift, sd2Drift) = Poincare.calculateParameters(drift).toList()
        assertEquals(0f, sd1Drift, 1e-3f)
        // Values 700..778 in steps of 2 have SDNN ≈ 23.1, and by the usual definition SD2 =
        // √(2·SDNN² − SD1²) ≈ 32.7 when SD1 is 0.
        assertTrue(sd2Drift > 30f)
    }

    @Test
    fun `sample and approximate entropy are low for a regular series and high for noise`() {
        val rnd = Random(5)
        val regular = DoubleArray(300) { sin(2 * PI * it / 10) }
        val noise = DoubleArray(300) { rnd.nextGaussian() }
        val r = 0.2
        val regularSampEn = Entropy.sample(2, r, regular)
        val noiseSampEn = Entropy.sample(2, r, noise)
        assertTrue(regularSampEn < 0.2, "regular $regularSampEn")
        assertTrue(noiseSampEn > 1.5, "noise $noiseSampEn")
        // Approximate entropy is only compared between the two series, with no fixed bound.
        assertTrue(Entropy.approximate(2, r, regular) < Entropy.approximate(2, r, noise))
    }

    @Test
    fun `DFA exponent tells white noise from a random walk`() {
        val rnd = Random(11)
        val white = FloatArray(2000) { rnd.nextGaussian().toFloat() }
        var level = 0f
        val walk = FloatArray(2000) { level += rnd.nextGaussian().toFloat(); level }
        val scales = intArrayOf(16, 32, 64, 128)

        val alphaWhite = assertIs<DFAResult.Success>(DFA.dfa(white, scales, 1)).value
        val alphaWalk = assertIs<DFAResult.Success>(DFA.dfa(walk, scales, 1)).value
        assertEquals(0.5f, alphaWhite, 0.15f)
        assertEquals(1.5f, alphaWalk, 0.2f)
        // The multik-based variant agrees with the commons-math one.
        assertEquals(alphaWhite, assertIs<DFAResult.Success>(dfaCommon(white, scales, 1)).value, 1e-3f)

        // 100 samples can't fill a 128-sample window, so the call returns an error instead of a
        // value.
        assertIs<DFAResult.Error.DataIsShortForThisScale>(DFA.dfa(white.copyOf(100), scales, 1))
    }
}
