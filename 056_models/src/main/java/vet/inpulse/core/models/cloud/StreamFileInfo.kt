/*
 * Serializable with kotlinx.serialization, carrying a path, a size and an md5Sum string.
 */
package vet.inpulse.core.models.cloud

import kotlinx.serialization.Serializable

@Serializable
data class StreamFileInfo(
    val path: String,
    val size: Long,
    val md5Sum: String
)
