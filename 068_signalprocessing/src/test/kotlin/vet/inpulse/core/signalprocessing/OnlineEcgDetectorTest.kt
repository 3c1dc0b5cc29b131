/*
 * Tests ECG beat detection on a synthetic trace with known R positions: the online detector fed
 * sample by sample, the offline detector on a calibrated window, and the moving average filter.
 */
package vet.inpulse.core.signalprocessing

import kotlin.math.abs
import kotlin.math.exp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import vet.inpulse.core.signalprocessing.ecg.onlinedetector.OnlineEcgDetector
import vet.inpulse.core.signalprocessing.ecg.onlinedetector.SpeciesForOnlineDetector
import vet.inpulse.core.signalprocessing.ecg.onlinedetector.detectPeaksOfR
import vet.inpulse.core.signalprocessing.filters.MovingAverageFilter
import vet.inpulse.sigproc.detector.ComplexDetector
import vet.inpulse.sigproc.ecg.Species

class OnlineEcgDetectorTest {
    private val fs = 500

    /** ECG in mV with R peaks every [rr] samples: QRS (with S) and T wave per beat. */
    private fun ecg(seconds: Int, rr: Int): Pair<FloatArray, List<Int>> {
        // R positions run from 0.5 s to 0.5 s before the end; 20 s at rr = 250 gives 250, 500, …,
        // 9500, 38 beats, and rr = 150 gives 64.
        val rs = (fs / 2 until seconds * fs - fs / 2 step rr).toList()
        // An unnormalised Gaussian bump, 1 at c and s samples wide; the R, S and T waves are three
        // of them.
        fun g(i: Int, c: Int, s: Double) = exp(-((i - c) / s).let { it * it } / 2)
        val x = FloatArray(seconds * fs) { i ->
            rs.sumOf { r -> 1.5 * g(i, r, 3.0) - 0.35 * g(i, r + 9, 3.0) + 0.3 * g(i, r + 100, 15.0) }.toFloat()
        }
        return x to rs
    }

    @Test
    fun `online detector reports one peak per beat, shortly after each R`() {
        for (rr in listOf(250, 150)) {
            val (x, rs) = ecg(20, rr)
            val detector = OnlineEcgDetector(SpeciesForOnlineDetector.DOG, fs)
            val detections = x.indices.filter { detector.addSample(x[it]) }
            assertEquals(rs.size, detections.size, "beats every $rr samples")
            // Each detection follows its R by the detection filter's delay, the same for all beats.
            val delays = rs.zip(detections) { r, d -> d - r }
            assertTrue(delays.all { it in 0..60 }, "delays $delays")
            // The first delay is left out; the others must stay within 2 samples (4 ms) of the
            // second beat's.
            assertTrue(delays.drop(1).all { abs(it - delays[1]) <= 2 })
        }
    }

    @Test
    fun `offline R detection on a recorded window reads the R amplitudes`() {
        val (x, rs) = ecg(10, 250)
        val detector = ComplexDetector(Species.DOG, fs)
        // Detection errors are logged and give no peaks.
        assertTrue(detector.detectPeaksOfR(x).isEmpty())
        detector.calibrate(x)
        val peaks = detector.detectPeaksOfR(x)
        assertEquals(rs, peaks.map { it.index })
        // Each peak value is the raw sample at its index, so peaks are not interpolated.
        peaks.forEach { assertEquals(x[it.index].toDouble(), it.value) }
    }

    @Test
    fun `moving average keeps the last window of values`() {
        val filter = MovingAverageFilter(3)
        listOf(1f, 2f, 3f).forEach { filter.add(it) }
        assertTrue(filter.isBufferFull)
        // The mean of 1, 2, 3 is 2; after 10 the window holds 2, 3, 10, mean 5.
        assertEquals(2f, filter.mean)
        // The oldest value (1) drops out.
        assertEquals(5f, filter.addAndGetMean(10f))
        val geometric = MovingAverageFilter(2, MovingAverageFilter.MeanType.GEOMETRIC)
        listOf(2f, 8f).forEach { geometric.add(it) }
        // √(2·8) = 4, read with a tolerance for floating-point rounding.
        assertEquals(4f, geometric.mean, 1e-4f)
    }
}
