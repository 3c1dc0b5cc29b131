/*
 * Defines a sink for log events; open and close default to doing nothing.
 */
package vet.inpulse.shared.log

interface LoggerOutput {
    fun open() {}

    fun output(logEvent: LogEvent)

    fun close() {}
}
