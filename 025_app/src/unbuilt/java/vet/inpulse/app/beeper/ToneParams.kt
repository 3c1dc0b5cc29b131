/*
 * Holds a tone's oscillator gain, low-pass filter and envelope settings. tuned() keeps the default
 * oscillator and filter values but uses EnvelopeParams(0.05, 0.0, 0.0, 0.1) for the amplitude
 * envelope and a zeroed filter envelope.
 */
package vet.inpulse.app.beeper

data class ToneParams(
    val oscAmplitude: Double = 1.0,
    val filterQ: Double = 2.0,
    val filterCutoff: Double = 2000.0,
    val filterCutoffRange: Double = 500.0,
    val ampEnvelope: EnvelopeParams = EnvelopeParams(0.1, 0.3, 0.5, 0.5),
    val filterEnvelope: EnvelopeParams = EnvelopeParams(0.1, 0.2, 0.5, .3)
){

    companion object {

        /**
         * Returns a pre-tuned set of parameters that produce the default ToneSynth sound.
         */
        fun tuned(): ToneParams {
            return ToneParams(
                oscAmplitude = 1.0,
                filterQ = 2.0,
                filterCutoff = 2000.0,
                filterCutoffRange = 500.0,
                ampEnvelope = EnvelopeParams(0.05, 0.0, 0.0, 0.1),
                filterEnvelope = EnvelopeParams.zeroed()
            )
        }

    }
}
