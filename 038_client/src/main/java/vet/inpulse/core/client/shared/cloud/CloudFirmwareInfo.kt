package vet.inpulse.core.client.shared.cloud

import kotlinx.serialization.Serializable

/**
 * One firmware release for a hardware type: hwByte is the device type byte the device reports, and
 * path locates the binary under the object storage root.
 */
@Serializable
data class CloudFirmwareInfo(
    val hwType: String,
    val hwByte: Byte,
    val version: Int,
    val path: String,
)
