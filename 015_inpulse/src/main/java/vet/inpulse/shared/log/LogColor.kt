/*
 * Wraps a terminal escape sequence as a typed colour. toString yields the raw sequence, so a
 * colour can be concatenated straight into output text. The companion holds the preset colours and
 * builds the per-level map that addStdoutOutput passes to its formatter.
 */
package vet.inpulse.shared.log

@JvmInline
value class LogColor(val value: String) {
    override fun toString(): String = value

    /**
     * The escape sequence as plain text, for callers that rebuild or compare colours.
     */
    val colorCode: String
        get() = value

    companion object {
        val black = LogColor("\u001b[30m")
        val red = LogColor("\u001b[31m")
        val green = LogColor("\u001b[32m")
        val yellow = LogColor("\u001b[33m")
        val blue = LogColor("\u001b[34m")
        val magenta = LogColor("\u001b[35m")
        val cyan = LogColor("\u001b[36m")
        val white = LogColor("\u001b[37m")

        val reset = LogColor("\u001b[0m")


        /**
         * Each bright variant is its base colour's sequence with ;1 inserted before the final m.
         */
        val brightBlack = LogColor("\u001b[30;1m")
        val brightRed = LogColor("\u001b[31;1m")
        val brightGreen = LogColor("\u001b[32;1m")
        val brightYellow = LogColor("\u001b[33;1m")
        val brightBlue = LogColor("\u001b[34;1m")
        val brightMagenta = LogColor("\u001b[35;1m")
        val brightCyan = LogColor("\u001b[36;1m")
        val brightWhite = LogColor("\u001b[37;1m")

        /**
         * Every LogLevel gets an entry, and each one can be overridden; with no arguments ERROR
         * maps to brightRed and TRACE to plain white.
         */
        fun createColorMap(
            traceColor: LogColor = white,
            verboseColor: LogColor = brightWhite,
            debugColor: LogColor = brightCyan,
            infoColor: LogColor = brightGreen,
            warningColor: LogColor = brightYellow,
            errorColor: LogColor = brightRed
        ): Map<LogLevel, LogColor> = mapOf(
            LogLevel.TRACE to traceColor,
            LogLevel.VERBOSE to verboseColor,
            LogLevel.DEBUG to debugColor,
            LogLevel.INFO to infoColor,
            LogLevel.WARNING to warningColor,
            LogLevel.ERROR to errorColor
        )
    }
}
