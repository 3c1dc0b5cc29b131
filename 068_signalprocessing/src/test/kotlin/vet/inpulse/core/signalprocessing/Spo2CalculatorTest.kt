package vet.inpulse.core.signalprocessing

import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import vet.inpulse.sigproc.filters.BaselineFilter

class Spo2CalculatorTest {
    private val fs = 250

    /**
     * Feeds [seconds] of red and infrared pulses at 120 bpm as the acquisition does: the signals
     * with baseline, plus the infrared through the baseline filter, and returns the SpO2 values.
     */
    private fun Spo2Calculator.run(redAc: Double, irAc: Double, seconds: Int = 20): List<Spo2Calculator.DetectionSpo2values> {
        val baseline = BaselineFilter(fs, 0.5f)
        return (0 until seconds * fs).mapNotNull { i ->
            val pulse = sin(2 * PI * 2.0 * i / fs)
            // Both channels share a DC of 1000, so their AC/DC ratio reduces to redAc / irAc.
            val red = (1000 + redAc * pulse).toFloat()
            val ir = (1000 + irAc * pulse).toFloat()
            // Gives null on most samples; mapNotNull keeps only the samples where a value is
            // produced.
            addSampleToDetectPeak(red, ir, baseline.filterData(ir))
        }
    }

    @Test
    fun `SpO2 follows the ratio of ratios of red and infrared pulses`() {
        val calculator = Spo2Calculator(fs)
        // R = (10 / 1000) / (20 / 1000) = 0.5 gives 112 - 25 * 0.5 = 99.5.
        val high = calculator.run(redAc = 10.0, irAc = 20.0)
        // One value per beat once the buffers are filled.
        assertTrue(high.size in 30..40, "values ${high.size}")
        // 20 s at 2 beats per second gives at most 40 values; the first five are left out of the
        // ±1 % check.
        high.drop(5).forEach { assertEquals(99.5f, it.spo2, 1f) }
        // Perfusion index: infrared AC over its peak, in percent (40 / 1020).
        assertEquals(3.9f, high.last().perfusionIndex, 0.2f)

        // R = 1 gives 87 %.
        calculator.reset()
        val low = calculator.run(redAc = 20.0, irAc = 20.0)
        low.drop(5).forEach { assertEquals(87f, it.spo2, 1f) }
    }

    @Test
    fun `no SpO2 without a pulse`() {
        // With no AC part, no beat is found and no value is produced.
        assertTrue(Spo2Calculator(fs).run(redAc = 0.0, irAc = 0.0, seconds = 10).isEmpty())
    }
}
