/*
 * Adapts Ktor client logging to the shared LoggerInterface, passing each HTTP log message
 * unchanged to its d call as a lambda.
 */
package vet.inpulse.analytics.api

import io.ktor.client.plugins.logging.Logger

import vet.inpulse.shared.log.LoggerInterface

public class SegmentApiLogger(
    private val segmentLogger: LoggerInterface
) : Logger {
    override fun log(message: String) {
        segmentLogger.d { message }
    }
}
