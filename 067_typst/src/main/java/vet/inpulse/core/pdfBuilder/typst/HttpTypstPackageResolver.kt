package vet.inpulse.core.pdfBuilder.typst

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

import name.zaltedor.vitaliy.typst.TypstPackageNotFoundException
import name.zaltedor.vitaliy.typst.TypstPackageResolver

/**
 * HTTP implementation of [name.zaltedor.vitaliy.typst.TypstPackageResolver] that downloads a
 * Typst package archive on demand from a package registry (by default <https://packages.typst.org>).
 *
 * A package `@namespace/name:version` is downloaded from
 * `{registry}/{namespace}/{name}-{version}.tar.gz` and returned as raw bytes.
 *
 * [maxDownloadBytes] caps the size of the downloaded archive; larger archives are rejected
 * with an [IOException].
 */
class HttpTypstPackageResolver(
    private val registry: String = DEFAULT_REGISTRY,
    private val maxDownloadBytes: Long = DEFAULT_MAX_DOWNLOAD_BYTES,
    connectTimeout: Duration = Duration.ofSeconds(30),
    private val requestTimeout: Duration = Duration.ofSeconds(60),
) : TypstPackageResolver {
    /**
     * One client is built per resolver and reused across calls, so the connect timeout is fixed at
     * construction.
     */
    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(connectTimeout)
        .build()

    override fun resolve(namespace: String, name: String, version: String): ByteArray {
        val url = "${registry.trimEnd('/')}/$namespace/$name-$version.tar.gz"
        val request = HttpRequest.newBuilder(URI.create(url))
            .timeout(requestTimeout)
            .GET()
            .build()

        val response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray())
        when (response.statusCode()) {
            200 -> {
                val body = response.body()
                // The whole body is already in memory here, so this bounds what the caller
                // receives, not what is read off the network. With the default 64L * 1024 * 1024,
                // a 67,108,864-byte archive passes and one byte more is rejected.
                if (body.size > maxDownloadBytes) {
                    throw IOException(
                        "Package $name:$version exceeds the maximum download size " +
                            "($maxDownloadBytes bytes)",
                    )
                }
                return body
            }

            // Only 404 maps to the not-found exception; every other non-200 status, including
            // redirects the client does not follow, becomes an IOException.
            404 -> throw TypstPackageNotFoundException(namespace, name, version)
            else -> throw IOException(
                "Failed to download package $name:$version from $url (HTTP ${response.statusCode()})",
            )
        }
    }

    private companion object {
        private const val DEFAULT_REGISTRY = "https://packages.typst.org"
        private const val DEFAULT_MAX_DOWNLOAD_BYTES = 64L * 1024 * 1024
    }
}
