/*
 * Serializable exam data pairing one device description with its waveform list.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

@Serializable
data class IncloudExamDataInfoApiV1DTO(
    val device: IncloudDeviceApiV1DTO,
    val waveforms: List<IncloudWaveformApiV1DTO>,
)
