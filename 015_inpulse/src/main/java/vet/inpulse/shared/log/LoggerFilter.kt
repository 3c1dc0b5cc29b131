package vet.inpulse.shared.log

/**
 * Returns false to drop an event before it is formatted.
 */
interface LoggerFilter {
    fun shouldLog(msg: LogEvent): Boolean
}
