/*
 * Versioned ECG pulse metadata, serialized polymorphically so the "V1" tag selects this variant
 * when decoding.
 */
package vet.inpulse.signalstore.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface EcgPulseMetadata {
    @Serializable
    @SerialName("V1")
    data class V1(val algorithmVersion: String) : EcgPulseMetadata
}
