package vet.inpulse.core.models.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A device connection stored in a record's metadata. "V1" is the type discriminator in stored
 * JSON.
 */
@Serializable
sealed interface DeviceConnectionMetadata {
    /**
     * "V1" is this interface's stored type name. device is nullable, so a connection can be stored
     * without one.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val device: DeviceMetadata?,
        val connectionInterface: String,
        val connectionTime: Long,
    ) : DeviceConnectionMetadata
}

/**
 * The connected device: its type byte, type name, address and firmware.
 */
@Serializable
sealed interface DeviceMetadata {
    /**
     * This "V1" is separate from the connection's "V1" because each sealed interface has its own
     * set of type names.
     */
    @Serializable
    @SerialName("V1")
    data class V1(
        val hardwareByte: Byte,
        val name: String,
        val macAddress: String,
        val firmwareVersion: Int,
    ) : DeviceMetadata
}
