package vet.inpulse.app.beeper

import kotlin.math.abs
import kotlinx.atomicfu.atomic

/**
 * A reusable monophonic voice that can be triggered from any thread.
 *
 * Trigger signals are communicated via [noteOn] using an atomic parameter,
 * making this safe to use from any thread.
 */
internal class ToneVoice(
    private val sampleRate: Double = 44100.0,
    private val params: ToneParams = ToneParams.tuned(),
) {

    /**
     * A pending note-on request, consumed by [pollCommands].
     */
    private class Trigger(
        val frequency: Double,
        val durationMs: Int,
    )

    /**
     * A later noteOn replaces an earlier trigger that has not been consumed yet, so only the
     * newest one is played.
     */
    private val pendingTrigger = atomic<Trigger?>(null)

    private val pendingStop = atomic(false)

    private val oscAmplitude = atomic(params.oscAmplitude)

    private val ampEnv = Dahdsr(
        sampleRate,
        params.ampEnvelope.attackSec,
        params.ampEnvelope.decaySec,
        params.ampEnvelope.sustainLevel,
        params.ampEnvelope.releaseSec
    )

    private val filterEnv = Dahdsr(
        sampleRate,
        params.filterEnvelope.attackSec,
        params.filterEnvelope.decaySec,
        params.filterEnvelope.sustainLevel,
        params.filterEnvelope.releaseSec
    )

    private val filter = BiquadLowPass(sampleRate)

    private var phase = 0.0

    private var phaseIncrement = 0.0

    private var positivePhaseIncrement = 0.0

    private var flevel = 0.0

    private var samplesUntilNoteOff = 0L

    private var blockCounter = 0

    /**
     * Triggers a note-on from any thread (typically the main thread).
     *
     * @param frequency The fundamental frequency in Hz.
     * @param durationMs Duration in milliseconds before the voice releases.
     */
    fun noteOn(frequency: Double, durationMs: Int) {
        pendingTrigger.value = Trigger(frequency, durationMs)
    }

    /**
     * Requests immediate silence from any thread.
     */
    fun stop() {
        pendingStop.value = true
    }

    /**
     * Sets the oscillator amplitude from any thread.
     *
     * @param amplitude Linear gain applied to the oscillator output.
     */
    fun setOscAmplitude(amplitude: Double) {
        oscAmplitude.value = amplitude
    }

    /**
     * True while the envelope may produce a non-zero sample.
     */
    fun isActive(): Boolean =
        !ampEnv.isIdle() || samplesUntilNoteOff > 0L || pendingTrigger.value != null

    /**
     * Processes pending commands. Must be called at the start of each block
     * (or each render call) from the DSP thread.
     */
    fun pollCommands() {
        // A stop is handled before the trigger, so a stop and a noteOn that arrive together
        // restart the note instead of silencing it.
        if (pendingStop.getAndSet(false)) {
            ampEnv.forceIdle()
            filterEnv.forceIdle()
            samplesUntilNoteOff = 0
        }
        val trigger = pendingTrigger.getAndSet(null)
        if (trigger != null) {
            // Phase spans 2.0 per cycle, so the increment per sample is frequency * 2 /
            // sampleRate. For example, 441 Hz at 44100 gives 0.02.
            val inverseNyquist = 2.0 / sampleRate
            // The clamp keeps the increment within the range that incrementWrapPhase can wrap.
            phaseIncrement = (trigger.frequency * inverseNyquist).coerceIn(-1.0, 1.0)
            positivePhaseIncrement = abs(phaseIncrement)
            flevel = sharedMultiTable.convertPhaseIncrementToLevel(positivePhaseIncrement)
            samplesUntilNoteOff = (trigger.durationMs / 1000.0 * sampleRate).toLong().coerceAtLeast(1L)

            ampEnv.noteOn()
            filterEnv.noteOn()
            // Resetting the counter makes the first sample of a new note recompute the filter
            // cutoff.
            blockCounter = 0
        }
    }

    /**
     * Generates the next sample. Returns 0.0 when idle.
     */
    fun nextSample(): Double {
        // The voice stays idle until pollCommands has consumed a trigger.
        if (ampEnv.isIdle()) {
            return 0.0
        }

        phase = incrementWrapPhase(phase, phaseIncrement)
        val osc = sharedMultiTable.calculateSawtooth(phase, positivePhaseIncrement, flevel) * oscAmplitude.value

        val envLevel = filterEnv.next()

        // Update the filter coefficients once every BLOCK_SIZE samples.
        if (blockCounter % BLOCK_SIZE == 0) {
            val cutoff = params.filterCutoff + envLevel * params.filterCutoffRange
            filter.setCutoff(cutoff, params.filterQ)
        }
        blockCounter++

        val filtered = filter.process(osc)
        val amp = ampEnv.next()
        val sample = filtered * amp

        // When the countdown reaches zero, both envelopes release on the same sample.
        if (samplesUntilNoteOff > 0L) {
            samplesUntilNoteOff--
            if (samplesUntilNoteOff == 0L) {
                ampEnv.noteOff()
                filterEnv.noteOff()
            }
        }

        // The output is clamped because filter resonance and the amplitude setting can push
        // samples past full scale.
        return sample.coerceIn(-1.0, 1.0)
    }

}
