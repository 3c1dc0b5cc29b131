/*
 * Sends analytics events as JSON POST requests, one endpoint per event kind. SegmentApi derives
 * its own client from the supplied one, adding basic auth, JSON encoding, gzip and optional debug
 * logging. Each public method appends an endpoint name to config.basePath and hands the body to
 * the shared request helper. Every call returns a Result: success with whether the status was a
 * success status, or failure with the thrown exception. Coroutine cancellation still propagates.
 */
package vet.inpulse.analytics.api

import io.ktor.client.HttpClient
import io.ktor.client.plugins.Charsets
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.basic
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.URLBuilder
import io.ktor.http.Url
import io.ktor.http.appendPathSegments
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

import vet.inpulse.analytics.analyticsApiLogModule
import vet.inpulse.analytics.model.Batch
import vet.inpulse.analytics.model.Group
import vet.inpulse.analytics.model.Page
import vet.inpulse.analytics.model.Screen
import vet.inpulse.analytics.model.Track
import vet.inpulse.analytics.model.User
import vet.inpulse.shared.log.LoggerInterface

/**
 * Builds a new Url with one path segment appended, so a base path ending in /v1 divided by "track"
 * gives /v1/track; the receiver is not changed.
 */
private operator fun Url.div(s: String): Url {
    val builder = URLBuilder(this)

    return builder.appendPathSegments(s).build()
}

internal class SegmentApi(val config: SegmentApiConfig, client: HttpClient, log: Boolean) {
    /**
     * Built with a reference to this SegmentApi and invoked from the basic auth provider below.
     */
    private val segmentCredentials = WriteKeyCredentials(this)

    /**
     * client.config returns a new client with the given client's settings plus these plugins; the
     * caller's client is left as it was.
     */
    private val c: HttpClient = client.config {
        Charsets { register(Charsets.UTF_8) }
        install(Auth) {
            basic {
                credentials { segmentCredentials() }
                // Sends the Authorization header on the first request instead of waiting for a 401
                // challenge.
                sendWithoutRequest { true }
            }
        }
        install(ContentNegotiation) {
            json(
                Json {
                    prettyPrint = true
                    encodeDefaults = false // omits default values when sending objects to the server
                    // Null properties are left out of the JSON rather than written as null.
                    explicitNulls = false
                }
            )
        }
        ContentEncoding { gzip() }
        // Logging is installed only when log is true; at LogLevel.ALL every message goes to the
        // debug level of the "Analytics-API" logger.
        if (log)
            install(Logging) {
                val segmentLogger: LoggerInterface = analyticsApiLogModule.getLogger("Analytics-API")
                logger = object : Logger {
                    override fun log(message: String) {
                        segmentLogger.d { message }
                    }
                }
                level = LogLevel.ALL
            }
        ContentEncoding()
    }

    /**
     * A success holding false means the server answered, but with a status that is not a success
     * status.
     */
    suspend fun identify(user: User) = c.request(config.basePath / "identify") {
        setBody(user)
    }

    suspend fun track(track: Track) = c.request(config.basePath / "track") {
        setBody(track)
    }

    suspend fun page(page: Page) = c.request(config.basePath / "page") {
        setBody(page)
    }

    suspend fun screen(screen: Screen) = c.request(config.basePath / "screen") {
        setBody(screen)
    }

    suspend fun group(group: Group) = c.request(config.basePath / "group") {
        setBody(group)
    }

    suspend fun batch(batch: Batch) = c.request(config.basePath / "batch") {
        setBody(batch)
    }

}

// Posts a JSON body and reports whether the server answered with a success status.
private suspend fun HttpClient.request(
    url: Url,
    block: HttpRequestBuilder.() -> Unit
): Result<Boolean> = try {
    // The JSON content type is set before block runs, so content negotiation serializes whatever
    // body block sets.
    val response = post(url) {
        contentType(ContentType.Application.Json)
        block()
    }
    Result.success(response.status.isSuccess())
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    Result.failure(e)
}
