/*
 * Formats each event with the given formatter and passes the text to the subclass's write.
 */
package vet.inpulse.shared.log

internal abstract class FormattedLoggerOutput(
    private val formatter: LogFormatter,
) : LoggerOutput {

    override fun output(logEvent: LogEvent) {
        val log = formatter.format(logEvent)
        write(log)
    }

    abstract fun write(log: String)
}
