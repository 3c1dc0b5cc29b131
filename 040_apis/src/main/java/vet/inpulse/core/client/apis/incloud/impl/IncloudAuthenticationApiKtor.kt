/*
 * Exchanges an email and password for an access token over HTTP. The constructor derives a client
 * from the given one with 30-second timeouts, JSON content negotiation and the default plugins.
 * getAccessToken posts to the api-token-auth/ path under baseUrl and returns the token field, with
 * any failure carried in the Result.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.takeFrom
import kotlinx.serialization.Serializable
import vet.inpulse.core.client.apis.impl.div
import vet.inpulse.core.client.apis.impl.installDefaultPlugins
import vet.inpulse.core.client.apis.incloud.IncloudOldAuthenticationApi
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.client.shared.cloud.kotlinxSerializationJson
import kotlin.time.Duration.Companion.seconds

class IncloudAuthenticationApiKtor(
    client: HttpClient,
    private val baseUrl: Url
) : IncloudOldAuthenticationApi {

    /**
     * This property shadows the constructor argument, and config builds a new client, so these
     * settings do not change the caller's client.
     */
    val client: HttpClient = client.config {
        install(HttpTimeout) {
            requestTimeoutMillis = 30.seconds.inWholeMilliseconds
            connectTimeoutMillis = 30.seconds.inWholeMilliseconds
            socketTimeoutMillis = 30.seconds.inWholeMilliseconds
        }
        install(ContentNegotiation) {
            kotlinxSerializationJson()
        }
        installDefaultPlugins("Incloud-API")
    }

    override suspend fun getAccessToken(
        email: String,
        password: String
    ): Result<String> {
        // The local serializable classes fix the JSON shape: the email goes out in the username
        // field, and only the token field is read back.
        @Serializable
        class AuthRequest(val username: String, val password: String)

        @Serializable
        class AuthResponse(val token: String)

        // runCatching turns network errors, non-success statuses and deserialization failures into
        // Result.failure rather than letting them propagate.
        return runCatching {
            val requestUrl = baseUrl / "api-token-auth/"

            val response = client.preparePost {
                url { takeFrom(requestUrl) }
                setBody(AuthRequest(email, password))
                contentType(ContentType.Application.Json)
            }.execute()

            /**
             * The status is checked before the body is read, so an error response is never parsed
             * as AuthResponse.
             */
            if (!response.status.isSuccess()) {
                throw ApiException.fromResponse(response)
            }

            val authResponse = response.body<AuthResponse>()
            authResponse.token
        }
    }
}
