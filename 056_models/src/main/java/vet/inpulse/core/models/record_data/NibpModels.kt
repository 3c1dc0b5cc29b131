/*
 * Rescales an NIBP calculator envelope so its height at the mean-pressure index matches the
 * oscillometry peak near that index.
 */
package vet.inpulse.core.models.record_data

import vet.inpulse.shared.log.coreLogModule

internal val logger = coreLogModule.getLogger("NibpModels")

fun NibpCalculatorOutput.Success.withNormalizedEnvelope(): NibpCalculatorOutput.Success {
    // Searches a window of up to 300 samples on each side of the mean index (the end index is
    // exclusive and is clamped to the signal length).
    val maxValueNearMeanIndex = with(bloodPressureIndexes.mean.value) {
        val fromIndex = (this - 300).coerceAtLeast(0) // nie może być poniżej zera
        val toIndex = (this + 300).coerceAtMost(oscillometry.size)
        oscillometry.subList(fromIndex, toIndex).maxOrNull()!!
    }
    val maxEnvelope = envelope[bloodPressureIndexes.mean.value]

    // Scales the whole envelope so its value at the mean index equals the local peak; for example,
    // a peak of 2.0 over an envelope value of 0.5 gives lambda 4.
    val lambda = maxValueNearMeanIndex / maxEnvelope
    return this.copy(
        envelope = envelope.map { it * lambda }
    )
}
