/*
 * Describes a waveform for the V1 incloud API, with its UUID encoded as a string by
 * UuidAsStringSerializer.
 */
package vet.inpulse.core.client.apis.incloud

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable
import vet.inpulse.shared.utils.UuidAsStringSerializer

@Serializable
data class IncloudWaveformApiV1DTO(
    @Serializable(with = UuidAsStringSerializer::class)
    val  waveformId: Uuid,
    val  samplingFrequency: Int,
    val  leads: List<String>,
    val  startTime: Long,
)
