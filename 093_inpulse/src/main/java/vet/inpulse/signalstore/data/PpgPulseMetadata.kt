/*
 * Versioned, serializable metadata for PPG pulses; the V1 variant, tagged "V1" when serialized,
 * stores the algorithm version string.
 */
package vet.inpulse.signalstore.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface PpgPulseMetadata {
    @SerialName("V1")
    @Serializable
    data class V1(
        val algorithmVersion: String,
    ) : PpgPulseMetadata
}
