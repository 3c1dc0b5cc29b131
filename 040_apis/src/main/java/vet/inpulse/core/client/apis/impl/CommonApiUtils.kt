/*
 * Supports Ktor API clients: URLs grow one path segment at a time, each client config gets UTF-8,
 * header-level logging with credentials masked, and content decoding, and responses become a typed
 * body or an ApiException by status.
 */
package vet.inpulse.core.client.apis.impl

import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.plugins.Charsets
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.Url
import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments
import io.ktor.http.isSuccess
import vet.inpulse.core.client.shared.cloud.ApiException
import vet.inpulse.core.client.shared.utils.apiLogModule

/**
 * Copies the Url into a builder, so the receiver stays unchanged.
 */
internal operator fun Url.div(s: String): Url =
    URLBuilder(this).appendPathSegments(s).build()

internal fun HttpClientConfig<*>.installDefaultPlugins(tag: String) {
    Charsets {
        register(kotlin.text.Charsets.UTF_8)
    }
    install(Logging) {
        // Forwards Ktor's HTTP logging to the app's API log module
        logger = object : Logger {
            // Created once per installed logger, keyed by the client's tag.
            val apiLogger = apiLogModule.getLogger(tag)

            override fun log(message: String) {
                apiLogger.d {
                    message
                }
            }
        }
        // Logs request and response lines with headers, but no bodies.
        level = LogLevel.HEADERS
        // Header names compare case-insensitively, since HTTP treats them so.
        sanitizeHeader { header ->
            header.equals(HttpHeaders.Authorization, ignoreCase = true) ||
                header.equals(HttpHeaders.Cookie, ignoreCase = true) ||
                header.equals(HttpHeaders.SetCookie, ignoreCase = true)
        }
    }
    ContentEncoding()
}

/**
 * Any non-2xx status throws before parsing, so callers only see T on success.
 */
suspend inline fun <reified T : Any> HttpResponse.tryToParseBody(): T {
    if (status.isSuccess()) return body<T>() else throw ApiException.fromResponse(this)
}
