/*
 * Builds Ktor basic-auth credentials on demand, taking the username from the write key in the
 * SegmentApi config.
 */
package vet.inpulse.analytics.api

import io.ktor.client.plugins.auth.providers.BasicAuthCredentials

internal class WriteKeyCredentials(private val segmentApi: SegmentApi) {

    /**
     * Because it is an operator invoke, an instance is called like a function.
     */
    suspend operator fun invoke(): BasicAuthCredentials {
        return BasicAuthCredentials(
            username = segmentApi.config.writeKey,
            password = ""
        )
    }
}
