/*
 * Single-method interface turning a LogEvent into one String, usable as a lambda.
 */
package vet.inpulse.shared.log

fun interface LogFormatter {
    fun format(event: LogEvent): String
}
