/*
 * Holds a serializable upload response made of a URL, a numeric timestamp and a hash string.
 */
package vet.inpulse.core.models.cloud

import kotlinx.serialization.Serializable

@Serializable
data class UploadDataResponse(
    val url: String,
    val timestamp: Long,
    val hash: String,
) {}
