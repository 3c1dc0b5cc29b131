package vet.inpulse.miroza.core.util.data_generator

import kotlin.math.exp

/**
 * Simulated ECG in mV, the same on every channel: one beat every 60 / [heartRate] seconds made of
 * P, Q, R, S and T waves, the R wave [amplitude] mV high and 0.15 s into each beat. It takes the
 * place of the recorded exams the virtual monitor replays (whose files are not available), so that
 * the acquisition finds beats in it: heart rate, pulse beeps and ECG alarms.
 */
class SimulatedEcgGenerator(
    val samplingRate: Double,
    val heartRate: Double,
    val amplitude: Double,
) : DataGenerator {

    private var sampleIndex = 0L

    override fun reset() {
        sampleIndex = 0
    }

    override fun generateData(destination: FloatArray, channels: Int, samples: Int) {
        val beatPeriod = 60.0 / heartRate
        repeat(samples) {
            // Time wraps within each beat: at 250 Hz and 60 bpm (1 s beats), sample 300 is 1.2 s,
            // so t = 0.2 s.
            val t = (sampleIndex / samplingRate) % beatPeriod
            val value = (amplitude * beat(t)).toFloat()
            // Samples are interleaved, so each sample's channel values sit side by side and
            // destination needs at least channels * samples floats.
            val index = channels * it
            repeat(channels) { channel ->
                destination[index + channel] = value
            }
            sampleIndex++
        }
    }

    /** One beat, relative to an R wave of 1, at [t] seconds from the beat's start. */
    private fun beat(t: Double): Double =
        wave(t, 0.05, 0.02, 0.12) +
            wave(t, 0.13, 0.006, -0.1) +
            wave(t, 0.15, 0.008, 1.0) +
            wave(t, 0.17, 0.006, -0.25) +
            wave(t, 0.35, 0.04, 0.25)

    private fun wave(t: Double, center: Double, width: Double, height: Double): Double {
        val d = (t - center) / width
        // Gaussian bump: height at center, about 0.61 of height one width away.
        return height * exp(-d * d / 2)
    }
}
