/*
 * Writes a sine wave of the set amplitude and frequency into an interleaved float buffer. The
 * phase is kept between calls, so consecutive blocks join without a jump.
 */
package vet.inpulse.miroza.core.util.data_generator

import kotlin.math.PI
import kotlin.math.sin

class SinusoidalGenerator(val samplingRate: Double, initialFrequency: Double, var amplitude: Double) : DataGenerator {
    private companion object {
        /** 2 * PI */
        @Deprecated("")
        const val PI_2 = 2 * PI
    }

    private var currentPhase: Double = 0.0
    var frequency = initialFrequency
        set(f) {
            // The frequency must stay below half the sampling rate; changing it leaves
            // currentPhase untouched, so the wave continues from where it was.
            require(f < samplingRate / 2)
            field = f
        }

    private val samplingRateStep : Double

    init {
        require(frequency < samplingRate / 2)
        // The per-sample phase increment is frequency * 2 * PI / samplingRate. For example,
        // samplingRate 100 and frequency 10 give about 0.628 rad per sample.
        samplingRateStep = 2 * PI / samplingRate
    }

    /**
     * The next generateData call then starts at sin(0), so its first output is 0.
     */
    override fun reset() {
        currentPhase = 0.0
    }

    /**
     * Writes samples frames of channels equal values each; frame i fills destination[channels*i]
     * through destination[channels*i + channels - 1], so destination needs at least
     * channels*samples entries.
     */
    override fun generateData(destination: FloatArray, channels: Int, samples: Int) {
        val freqStep = frequency * samplingRateStep
        repeat(samples) {
            val newValue = (sin(currentPhase) * amplitude).toFloat()
            val index = channels * it
            repeat(channels) {
                destination[index + it] = newValue
            }
            currentPhase += freqStep
            // Since frequency is below samplingRate / 2, the step is below PI, so a single
            // subtraction keeps the phase within [0, 2*PI).
            if (currentPhase >= PI_2) {
                currentPhase -= PI_2
            }
        }
    }
}
