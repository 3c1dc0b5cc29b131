/*
 * Builds one log line from an event: an optional color prefix, the bracketed time, a three-letter
 * level, the module, tag and message, then the error's message and stack trace when present.
 */
package vet.inpulse.shared.log

internal class DefaultLoggerFormatter(
    private val colorMap: Map<LogLevel, LogColor>? = LogColor.createColorMap(),
    private val timeFormatter: InstantFormatter? = DefaultInstantFormatter(),
    private val printLevel: Boolean = true
) : LogFormatter {
    override fun format(event: LogEvent): String {
        return buildString {
            colorMap?.get(event.level)?.colorCode?.let { append(LogColor(it)) }

            timeFormatter?.format(event.time)?.let { append("[$it]") }

            if (printLevel) {
                append("[${when (event.level) {
                    LogLevel.TRACE -> "TRC"
                    LogLevel.VERBOSE -> "VRB"
                    LogLevel.DEBUG -> "DBG"
                    LogLevel.INFO -> "INF"
                    LogLevel.WARNING -> "WAR"
                    LogLevel.ERROR -> "ERR"
                }}]")
            }
            append(" ${event.moduleName} - ${event.tag}: ${event.message}")
            event.error?.let { error ->
                append(" --> ${error.message}")
                append("\n${error.stackTraceToString()}")
            }
            append("\n")
            // The reset code is added only when a start color was written, so a null colorMap or
            // an unmapped level leaves the text uncolored.
            colorMap?.get(event.level)?.colorCode?.let { append(LogColor.reset) }
        }
    }
}
