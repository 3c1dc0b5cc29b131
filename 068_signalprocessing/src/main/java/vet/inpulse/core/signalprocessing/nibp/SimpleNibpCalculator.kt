package vet.inpulse.core.signalprocessing.nibp

import vet.inpulse.core.models.record_data.NibpOscillometryData
import vet.inpulse.core.models.utils.SignalProcessingAlgorithmVersion
import vet.inpulse.core.signalprocessing.math_utils.lowPassSignal

/**
 * A simple (quick and dirty) approach to NIBP signal processing, no artifact cleanup etc. to calculate envelope with
 * 1000 * oscillometry^2 and then 2 passes of low pass filter
 */
internal class SimpleNibpCalculator(samplingFrequency: Int): CommonNibpCalculator(samplingFrequency) {
    override val version = SignalProcessingAlgorithmVersion("SIMPLE-1.0")

    override fun NibpOscillometryData.calculateEnvelopes() {

        // Squaring makes the envelope non-negative and emphasises larger oscillations; 1000 scales
        // up small amplitudes.
        oscillometry.forEachIndexed { index, value -> envelope[index] = 1000f * value * value; }

        // Two passes: the 0.4 Hz result goes to roughEnvelope, then 0.15 Hz smooths it back into
        // envelope.
        lowPassSignal(envelope, roughEnvelope, samplingFrequency, 0.4f, 1)
        lowPassSignal(roughEnvelope, envelope, samplingFrequency, 0.15f, 1)
    }
}
