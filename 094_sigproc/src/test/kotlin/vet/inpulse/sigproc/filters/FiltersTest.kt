package vet.inpulse.sigproc.filters

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import vet.inpulse.sigproc.core.SigProcErrorType
import vet.inpulse.sigproc.core.SigProcException

class FiltersTest {
    private val fs = 500

    /**
     * Samples a unit sine at fs; the default 4 s gives 2000 samples.
     */
    private fun sine(freq: Double, seconds: Double = 4.0) =
        FloatArray((fs * seconds).toInt()) { sin(2 * PI * freq * it / fs).toFloat() }

    /** RMS gain of a filter on a sine, measured on the second half, after the filter settled. */
    private fun gain(filter: Filter, freq: Double): Double {
        val x = sine(freq)
        // One sample at a time, so the filter's state carries over between calls and each
        // measurement needs a fresh filter.
        val y = FloatArray(x.size) { filter.filterData(x[it]) }
        // RMS over the last half only: for 2000 samples that is samples 1000 to 1999, which leaves
        // the first 2 s for the transient to die out.
        fun rms(a: FloatArray) = sqrt(a.drop(a.size / 2).sumOf { it.toDouble() * it } / (a.size - a.size / 2))
        return rms(y) / rms(x)
    }

    private fun butter(order: Int, fc1: Float, fc2: Float, type: IIR_TYPE) =
        SimpleFilter(fs, IIR.butter(order, fc1, fc2, fs, type))

    @Test
    fun `butterworth filters pass their band and attenuate the rest`() {
        // Low-pass 40 Hz, order 4: -3 dB at the cutoff, 24 dB/octave beyond it.
        assertEquals(1.0, gain(butter(4, 40f, 0f, IIR_TYPE.LOW_PASS), 5.0), 0.01)
        assertEquals(sqrt(0.5), gain(butter(4, 40f, 0f, IIR_TYPE.LOW_PASS), 40.0), 0.02)
        // 160 Hz is two octaves above the cutoff. The analog prototype gives 1/sqrt(1 + 4^8) ≈
        // 0.0039 there, and the bilinear warp pushes it lower still.
        assertTrue(gain(butter(4, 40f, 0f, IIR_TYPE.LOW_PASS), 160.0) < 0.005)
        // High-pass 0.5 Hz, order 2.
        assertEquals(1.0, gain(butter(2, 0.5f, 0f, IIR_TYPE.HIGH_PASS), 20.0), 0.01)
        // The cutoff here is 5 Hz, a decade above the tone, so order 2 gives about 0.1^2 = 0.01.
        assertTrue(gain(butter(2, 5f, 0f, IIR_TYPE.HIGH_PASS), 0.5) < 0.02)
        // Band-pass 5-15 Hz, order 2: unity at the centre, the ends at -3 dB.
        val bandPass = { butter(2, 5f, 15f, IIR_TYPE.BAND_PASS) }
        // 8.7 Hz is about the geometric centre of the band, sqrt(5 * 15) ≈ 8.66.
        assertEquals(1.0, gain(bandPass(), 8.7), 0.02)
        assertEquals(sqrt(0.5), gain(bandPass(), 15.0), 0.03)
        assertTrue(gain(bandPass(), 100.0) < 0.01)
        // Band-stop 45-55 Hz, order 2.
        val bandStop = { butter(2, 45f, 55f, IIR_TYPE.BAND_STOP) }
        assertTrue(gain(bandStop(), 50.0) < 0.01)
        assertEquals(1.0, gain(bandStop(), 10.0), 0.01)
    }

    @Test
    fun `notch removes mains hum and keeps the rest`() {
        // A lambda, so each gain call gets a filter with no state left from an earlier tone.
        val notch = { SimpleFilter(fs, IIR.notch(60, fs, 2)) }
        assertTrue(gain(notch(), 60.0) < 0.01)
        assertEquals(1.0, gain(notch(), 10.0), 0.02)
    }

    @Test
    fun `invalid filter parameters are rejected`() {
        fun assertInvalid(block: () -> Unit) =
            assertEquals(SigProcErrorType.LIBSIGPROC_INVALID_INPUT, assertFailsWith<SigProcException> { block() }.error)
        assertInvalid { IIR.butter(0, 40f, 0f, fs, IIR_TYPE.LOW_PASS) }
        // 250 Hz is the Nyquist frequency at fs = 500, so the normalised cutoff would be 1.
        assertInvalid { IIR.butter(2, 250f, 0f, fs, IIR_TYPE.LOW_PASS) }
        // Band edges in the wrong order.
        assertInvalid { IIR.butter(2, 15f, 5f, fs, IIR_TYPE.BAND_PASS) }
        assertInvalid { IIR.notch(60, fs, 0) }
        assertInvalid { IIR.baselineCoeff(fs, -1f) }
    }

    @Test
    fun `combined filter chains active filters and filtFilt keeps the phase`() {
        // A Gaussian pulse on a 50 Hz hum, low-passed at 20 Hz.
        val x = FloatArray(4000) { (exp(-((it - 2000) / 25.0).let { d -> d * d }) + 0.3 * sin(2 * PI * 50 * it / fs)).toFloat() }
        // A new chain for each pass, so the zero-phase run does not start from the state the
        // forward run left.
        fun combined() = CombinedFilter(fs).apply { add(butter(2, 20f, 0f, IIR_TYPE.LOW_PASS)) }

        val forward = FloatArray(x.size)
        combined().filt(x, 0, forward, 0, x.size)
        val zeroPhase = FloatArray(x.size)
        combined().filtFilt(x, 0, zeroPhase, 0, x.size)
        // A single pass delays the pulse; the forward-backward pass leaves it in place.
        assertTrue(forward.indices.maxBy { forward[it] } > 2002)
        // The pulse is centred on sample 2000; the single pass above must peak more than two
        // samples late.
        assertTrue(abs(zeroPhase.indices.maxBy { zeroPhase[it] } - 2000) <= 1)
        // The hum is gone after both passes.
        assertTrue((3000 until 3500).maxOf { abs(zeroPhase[it]) } < 0.01)

        // A deactivated filter is skipped.
        val bypassed = combined().apply { filters.first().activated = false }
        // With its only filter inactive, the chain passes the sample through unchanged.
        assertEquals(x[123], bypassed.filterData(x[123]))
    }

    @Test
    fun `baseline filter removes a slow drift`() {
        val filter = BaselineFilter(fs, 0.5f)
        // 20 s of a 2.0 offset, a 0.05 Hz drift of amplitude 0.5 and a 10 Hz wave of amplitude
        // 0.5.
        val x = FloatArray(20 * fs) { (2.0 + 0.5 * sin(2 * PI * 0.05 * it / fs) + 0.5 * sin(2 * PI * 10 * it / fs)).toFloat() }
        val y = FloatArray(x.size) { filter.filterData(x[it]) }
        // After settling, the output is the 10 Hz wave around zero.
        val tail = y.drop(10 * fs)
        // An average near zero means the offset and the drift are gone; a peak near 0.5 means the
        // 10 Hz wave keeps its full amplitude.
        assertTrue(abs(tail.average()) < 0.05)
        assertEquals(0.5, tail.maxOf { abs(it) }.toDouble(), 0.1)
    }

    @Test
    fun `baseline estimate has gain squared k at the baseline frequency`() {
        // fc is normalised to Nyquist, so 0.5 Hz is the -1.5 dB point of the one-pole low-pass.
        assertEquals(sqrt(0.7), gain(SimpleFilter(fs, IIR.baselineCoeff(fs, 0.5f)), 0.5), 0.01)
    }
}
