/*
 * Prints each formatted log string to standard output without adding a trailing newline.
 */
package vet.inpulse.shared.log

internal class StdoutLoggerOutput(formatter: LogFormatter) : FormattedLoggerOutput(formatter) {
    override fun write(log: String) {
        print(log)
    }
}
