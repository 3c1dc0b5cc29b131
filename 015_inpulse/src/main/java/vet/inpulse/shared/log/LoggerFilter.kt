/*
 * Predicate over LogEvent, usable as a lambda; addOutput's default filter accepts every event.
 */
package vet.inpulse.shared.log

fun interface LoggerFilter {
    fun shouldLog(msg: LogEvent): Boolean
}
