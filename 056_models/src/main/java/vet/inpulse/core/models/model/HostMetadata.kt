/*
 * Defines serializable host metadata as a sealed type whose only variant, V1, holds required app
 * and library versions plus nullable OS, device, architecture and JVM details.
 */
package vet.inpulse.core.models.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface HostMetadata {

    @Serializable
    @SerialName("V1")
    data class V1(
        val appVersion: String,
        val libsVersion: String,
        val osName: String?,
        val osVersion: String?,
        val manufacturer: String?,
        val modelName: String?,
        val arch: String?,
        val jvmInfo: String?
    ) : HostMetadata

}
