package vet.inpulse.core.signalprocessing

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import vet.inpulse.core.models.model.NibpCalculator
import vet.inpulse.core.models.record_data.NibpCalculatorOutput

class NibpTest {
    private val fs = 600

    /**
     * Cuff pressure of an oscillometric measurement: one second of inflation to 180 mmHg, then a
     * linear deflation at 5 mmHg/s with pulses at [bpm] whose amplitude peaks at [map] mmHg.
     */
    private fun measurement(map: Double, bpm: Double): List<Float> {
        // Rises from 0 to just under 180 over one second.
        val inflation = List(fs) { 180f * it / fs }
        // 28 s at 5 mmHg/s takes the pressure from 180 down to 40; it crosses the 100 mmHg mean at
        // t = 16 s. Pulses run at bpm / 60 Hz, 2 Hz for 120 bpm.
        val deflation = List(28 * fs) {
            val t = it.toDouble() / fs
            val pressure = 180 - 5 * t
            val amplitude = 2 * exp(-((pressure - map) / 25).let { d -> d * d })
            (pressure + amplitude * sin(2 * PI * bpm / 60 * t)).toFloat()
        }
        return inflation + deflation
    }

    @Test
    fun `oscillometric measurement gives mean, systolic and diastolic pressures and pulse`() {
        // The calculator the program uses, as its Koin module provides it.
        val koin = startKoin { modules(signalProcessingKoinModule) }.koin
        // Koin is global: without stopKoin in finally, a failed assertion would leave it started
        // and a later startKoin would throw.
        try {
            val calculator = koin.get<NibpCalculator>()
            val result = calculator.calculateResult(measurement(map = 100.0, bpm = 120.0), fs, 1_000L)
            val success = assertIs<NibpCalculatorOutput.Success>(result)

            val mean = success.meanPressure.value
            val systolic = success.systolicPressure.value
            val diastolic = success.diastolicPressure.value
            // The envelope peaks at the mean pressure.
            assertTrue(abs(mean - 100) <= 5, "mean $mean")
            // Systolic where the envelope falls to ks (0.5 at 100 mmHg) of its peak above the mean:
            // about 115 mmHg for this envelope; diastolic from mean = (systolic + 2 diastolic) / 3.
            assertTrue(abs(systolic - 115) <= 6, "systolic $systolic")
            // For example, mean 100 and systolic 115 give a diastolic of (300 - 115) / 2 = 92.5.
            assertTrue(abs(diastolic - (3 * mean - systolic) / 2) <= 3, "diastolic $diastolic")
            assertEquals(120.0, assertNotNull(success.pulsePerMinute).bpm.toDouble(), 5.0)
            assertEquals(1_000L, success.measurementTime)
            assertNotNull(success.scores?.linearityScore)
            // The envelope has the theoretical shape (a flat one scores about 0.5).
            assertTrue(assertNotNull(success.scores?.correlationScore) > 0.9, "correlation score")
        } finally {
            stopKoin()
        }
    }

    @Test
    fun `a deflation shorter than the theoretical envelope fails instead of throwing`() {
        // Built directly, so no global Koin is started.
        val calculator: NibpCalculator = vet.inpulse.core.signalprocessing.nibp.SimpleNibpCalculator(fs)
        // The theoretical envelope the mean search correlates with spans 10 s.
        val result = calculator.calculateResult(measurement(map = 100.0, bpm = 120.0).take(6 * fs), fs, 5L)
        assertEquals(5L, assertIs<NibpCalculatorOutput.Failed>(result).measurementTime)
    }

    @Test
    fun `a deflation that stops above the estimated diastolic pressure fails`() {
        val calculator: NibpCalculator = vet.inpulse.core.signalprocessing.nibp.SimpleNibpCalculator(fs)
        // Deflation stops at about 95 mmHg (after 17 s), above the diastolic estimated from the mean
        // and systolic (about 92 mmHg), so no diastolic sample exists.
        val result = calculator.calculateResult(measurement(map = 100.0, bpm = 120.0).take(18 * fs), fs, 7L)
        assertEquals(7L, assertIs<NibpCalculatorOutput.Failed>(result).measurementTime)
    }
}
