package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

/**
 * The device that recorded an exam in the Incloud V1 API.
 */
@Serializable
data class IncloudDeviceApiV1DTO(
    val incloudDeviceName: String,
    val macAddress: String,
    val firmwareVersion: Int,
)
