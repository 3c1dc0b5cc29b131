/*
 * Serializable error payload whose fields are all optional; create builds one and turns a
 * LocalDateTime into epoch milliseconds.
 */
package vet.inpulse.core.models.cloud

import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val statusCode: Int? = null,
    val timestamp: Long? = null,
    val message: String? = null
) {
    companion object {
        fun create(
            statusCode: Int? = null,
            timestamp: LocalDateTime? = null,
            message: String? = null
        ): ErrorResponse {
            return ErrorResponse(
                statusCode = statusCode,
                timestamp = timestamp?.toInstant(TimeZone.UTC)?.toEpochMilliseconds(),
                message = message,
            )
        }
    }
}
