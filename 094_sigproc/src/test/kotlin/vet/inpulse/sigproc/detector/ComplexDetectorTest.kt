/*
 * Tests ComplexDetector on a synthetic ECG whose P, R and T positions are known when it is
 * generated. The tests cover R detection at dog and cat rates, full delineation with upright and
 * inverted T, the average beat, and the exceptions for misuse. Each test calibrates on the signal
 * before calling detect, because detect on an uncalibrated detector throws NotCalibratedException.
 */
package vet.inpulse.sigproc.detector

import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import vet.inpulse.sigproc.detector.exceptions.DetectionInputOutOfBoundsException
import vet.inpulse.sigproc.detector.exceptions.InputTooShortException
import vet.inpulse.sigproc.detector.exceptions.InvalidInputException
import vet.inpulse.sigproc.detector.exceptions.NotCalibratedException
import vet.inpulse.sigproc.ecg.MarkerType
import vet.inpulse.sigproc.ecg.Species

/**
 * Synthetic lead II-like ECG: Gaussian P, Q, R, S and T waves per beat, a slow baseline wander and
 * white noise. Wave positions scale with the RR interval, as they do in a real heart.
 */
private class SyntheticEcg(
    val fs: Int,
    seconds: Double,
    rrSeconds: Double,
    tSign: Double = 1.0,
    noise: Double = 0.01,
) {
    val rPeaks = mutableListOf<Int>()
    val pPeaks = mutableListOf<Int>()
    val tPeaks = mutableListOf<Int>()
    /**
     * The length is fs * seconds truncated to an Int, for example 5000 samples for 10 s at 500 Hz.
     */
    val samples = FloatArray((fs * seconds).toInt())

    init {
        // Beats start at 0.3 s and stop 0.3 s before the end. With rr 0.5 over 10 s that gives 19
        // R peaks, from 0.3 s to 9.3 s.
        var r = 0.3
        while (r < seconds - 0.3) {
            rPeaks.add((r * fs).toInt())
            r += rrSeconds
        }
        // The fixed seed makes the noise, and therefore the detector results, the same on every
        // run.
        val rnd = Random(7)
        // A Gaussian of height 1 centred at c with standard deviation s.
        fun g(t: Double, c: Double, s: Double) = exp(-((t - c) * (t - c)) / (2 * s * s))
        for (i in samples.indices) {
            val t = i.toDouble() / fs
            // Adds a 0.05 amplitude, 0.3 Hz baseline wander and Gaussian noise scaled by noise.
            var v = 0.05 * sin(2 * PI * 0.3 * t) + noise * rnd.nextGaussian()
            for (ri in rPeaks) {
                val c = ri.toDouble() / fs
                // Every beat's waves are summed at every sample, so tails of neighbouring beats
                // overlap. P sits 0.2 RR before R, Q and S are 18 ms either side of the 1.5-high
                // R, and T sits 0.4 RR after R with its sign set by tSign.
                v += 0.15 * g(t, c - 0.2 * rrSeconds, 0.012)
                v += -0.1 * g(t, c - 0.018, 0.005)
                v += 1.5 * g(t, c, 0.006)
                v += -0.35 * g(t, c + 0.018, 0.006)
                v += tSign * 0.35 * g(t, c + 0.4 * rrSeconds, 0.03)
            }
            samples[i] = v.toFloat()
        }
        // The expected indices use the same offsets, truncated to samples. At rr 0.5 and 500 Hz, P
        // is 50 samples before R and T is 100 samples after it.
        rPeaks.forEach { ri ->
            pPeaks.add(ri - (0.2 * rrSeconds * fs).toInt())
            tPeaks.add(ri + (0.4 * rrSeconds * fs).toInt())
        }
    }
}

class ComplexDetectorTest {

    /**
     * Counts must match first, because zip pairs beats by order and would silently drop extras.
     */
    private fun assertNear(expected: List<Int>, actual: List<Int>, tolerance: Int, what: String) {
        assertEquals(expected.size, actual.size, "$what count")
        expected.zip(actual).forEach { (e, a) ->
            assertTrue(abs(e - a) <= tolerance, "$what expected near $e but was $a")
        }
    }

    @Test
    fun `R peaks of a synthetic ECG are found at their known positions`() {
        // A dog at 120 bpm and a cat at 200 bpm, both sampled at 500 Hz; the cat also at 250 Hz.
        for ((species, fs, rr) in listOf(
            Triple(Species.DOG, 500, 0.5),
            Triple(Species.CAT, 500, 0.3),
            Triple(Species.CAT, 250, 0.3),
        )) {
            val ecg = SyntheticEcg(fs, 10.0, rr, noise = 0.03)
            val detector = ComplexDetector(species, fs)
            detector.calibrate(ecg.samples)
            val complexes = detector.detect(ecg.samples, setOf(MarkerType.R))
            val rs = complexes.map { it.getMarker(MarkerType.R)!!.sampleIndex }
            // A tolerance of 1 sample is 2 ms at 500 Hz and 4 ms at 250 Hz.
            assertNear(ecg.rPeaks, rs, 1, "R ($species, $fs Hz)")
            // Only the requested marker is set.
            assertTrue(complexes.all { it.markers.keys == setOf(MarkerType.R) })
        }
    }

    @Test
    fun `P and T waves are delineated around each R, also when T is inverted`() {
        // Covers 120 bpm with upright and with inverted T, and about 182 bpm with upright T.
        for ((rr, tSign) in listOf(0.5 to 1.0, 0.5 to -1.0, 0.33 to 1.0)) {
            val ecg = SyntheticEcg(500, 10.0, rr, tSign = tSign)
            val detector = ComplexDetector(Species.DOG, 500)
            detector.calibrate(ecg.samples)
            val complexes = detector.detect(ecg.samples, MarkerType.entries.toSet())

            // A tolerance of 4 samples is 8 ms at 500 Hz.
            assertNear(ecg.pPeaks, complexes.map { it.getMarker(MarkerType.P)!!.sampleIndex }, 4, "P (rr $rr)")
            assertNear(ecg.tPeaks, complexes.map { it.getMarker(MarkerType.T)!!.sampleIndex }, 4, "T (rr $rr, sign $tSign)")
            complexes.forEach { complex ->
                // Every marker is set, in wave order.
                assertEquals(MarkerType.entries.toList(), complex.markers.keys.toList())
                val indices = complex.markers.values.map { it.sampleIndex }
                // Sorted and distinct indices together mean the markers increase strictly in
                // MarkerType order.
                assertEquals(indices.sorted(), indices)
                assertEquals(indices.size, indices.toSet().size)
                // The QRS spans the R peak closely (about 50 ms here).
                val qrs = complex.getMarker(MarkerType.QRS_END)!!.sampleIndex -
                        complex.getMarker(MarkerType.QRS_INI)!!.sampleIndex
                // 10 to 40 samples at 500 Hz is 20 to 80 ms.
                assertTrue(qrs in 10..40, "QRS width $qrs")
            }
        }
    }

    @Test
    fun `average beat is built around R and delineated`() {
        val ecg = SyntheticEcg(500, 10.0, 0.5)
        val detector = ComplexDetector(Species.DOG, 500)
        detector.calibrate(ecg.samples)
        val average = detector.getSignalAverage(ecg.samples, ecg.samples)
        // One RR interval long, with R at 40% of it.
        assertEquals(250, average.size)
        assertEquals(100, average.indices.maxBy { average[it] })

        val complex = detector.detectAverage(ecg.samples, average, setOf(MarkerType.P, MarkerType.R, MarkerType.T))
        assertEquals(100, complex.getMarker(MarkerType.R)!!.sampleIndex)
        assertTrue(abs(complex.getMarker(MarkerType.P)!!.sampleIndex - 50) <= 5)
        assertTrue(abs(complex.getMarker(MarkerType.T)!!.sampleIndex - 200) <= 5)
    }

    @Test
    fun `invalid use is rejected with the detector's exceptions`() {
        val ecg = SyntheticEcg(500, 4.0, 0.5)
        val detector = ComplexDetector(Species.DOG, 500)
        assertFailsWith<NotCalibratedException> { detector.detect(ecg.samples, setOf(MarkerType.R)) }
        assertFailsWith<InvalidInputException> { detector.calibrate(FloatArray(0)) }
        // The calibration signal must cover the mirrored span (tc = 0.5 s for dogs).
        assertFailsWith<InputTooShortException> { detector.calibrate(FloatArray(200)) }
        assertFailsWith<IllegalArgumentException> { ComplexDetector(Species.DOG, 0) }

        detector.calibrate(ecg.samples)
        assertTrue(detector.isCalibrated)
        // 1000 samples placed at offset 1500 end at 2500, past the 2000 samples (4 s at 500 Hz)
        // used for calibration.
        assertFailsWith<DetectionInputOutOfBoundsException> {
            detector.detect(ecg.samples.copyOf(1000), setOf(MarkerType.R), calRelativeIndex = 1500)
        }
        assertFailsWith<InputTooShortException> { detector.detect(FloatArray(5), setOf(MarkerType.R)) }
        // A slice of the calibrated signal is searched at its offset: R positions are relative to it.
        val slice = ecg.samples.copyOfRange(1000, 2000)
        val rs = detector.detect(slice, setOf(MarkerType.R), calRelativeIndex = 1000)
            .map { it.getMarker(MarkerType.R)!!.sampleIndex + 1000 }
        // Adding the offset back must give exactly a generated R index, with no tolerance.
        assertTrue(rs.isNotEmpty() && rs.all { it in ecg.rPeaks })
    }
}
