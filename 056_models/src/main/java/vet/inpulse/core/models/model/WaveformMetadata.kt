/*
 * Holds versioned, serializable metadata for a sampled waveform.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface WaveformMetadata {
    @Serializable
    @SerialName("V1")
    data class V1(
        val numSamples: Int,
        val samplingFrequency: Float,
        val startTime: Long?,
    ) : WaveformMetadata
}
