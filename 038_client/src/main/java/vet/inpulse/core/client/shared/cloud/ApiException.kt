package vet.inpulse.core.client.shared.cloud

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * An error answered by one of the backend APIs. It is both the JSON error body the APIs send
 * ({"status": 400, "message": "..."}) and the exception thrown for a non-success response.
 */
@Serializable
class ApiException(
    val status: Int? = null,
    override val message: String? = null,
) : Exception() {

    override fun toString(): String = "ApiException(status=$status, message=$message)"

    companion object {
        /**
         * Unknown keys are ignored so an error body with extra fields still yields status and
         * message.
         */
        private val errorJson = Json { ignoreUnknownKeys = true }

        /**
         * Reads the error from a non-success response. A body that is not the JSON error form is
         * kept whole as the message, and the HTTP status fills in when the body has none.
         */
        suspend fun fromResponse(response: HttpResponse): ApiException {
            // A body that cannot be read counts as empty, which makes the HTTP status description
            // the message.
            val body = runCatching { response.bodyAsText() }.getOrDefault("")
            // A body that is not JSON gives null here. For example, a 502 with body "Bad gateway"
            // gives status 502 and message "Bad gateway".
            val parsed = runCatching { errorJson.decodeFromString(serializer(), body) }.getOrNull()
            return ApiException(
                status = parsed?.status ?: response.status.value,
                message = parsed?.message ?: body.ifBlank { response.status.description },
            )
        }
    }
}
