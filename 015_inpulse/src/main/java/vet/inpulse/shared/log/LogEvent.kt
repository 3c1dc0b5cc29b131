/*
 * Immutable record of one log call, built and emitted by module loggers.
 */
package vet.inpulse.shared.log

import kotlin.time.Instant

data class LogEvent(
    val time: Instant,
    val level: LogLevel,
    val moduleName: String,
    val tag: String,
    val error: Throwable?,
    val message: String
)
