/*
 * Pairs the service base URL with the write key used for basic auth.
 */
package vet.inpulse.analytics.api

import io.ktor.http.Url

public data class SegmentApiConfig(
    val basePath: Url,
    val writeKey: String,
)
