package vet.inpulse.shared.log

/**
 * Represents the priority levels for log messages.
 *
 * Each level is associated with an integer value for comparison purpose,
 * with higher values indicating greater importance.
 *
 * @property value The numeric value associated with this log level,
 * used for comparison between different levels of priority.
 */
enum class LogLevel(val value: Int){
    /**
     * The most detailed logging level, used for tracing the execution flow.
     */
    TRACE(1),
    /**
     * Detailed information for verbose logging.
     */
    VERBOSE(2),
    /**
     * Debug information used during development.
     */
    DEBUG(3),
    /**
     * General information about application execution.
     */
    INFO(4),
    /**
     * Warning messages for potential issues.
     */
    WARNING(5),
    /**
     * Error messages for serious issues.
     */
    ERROR(6);

    companion object {
        /**
         * Clamps values out of range instead of throwing: 0 gives TRACE, 9 gives ERROR.
         */
        fun fromValue(value: Int): LogLevel = if (value < 1)
            TRACE
        else if(value > 6)
            ERROR
        else
            LogLevel.entries.first { it.value == value }
    }
}
