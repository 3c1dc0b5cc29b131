/*
 * Declares a logging contract in which each shorthand calls log with a fixed level. Messages are
 * lambdas, so text need not be built. Only t, w and e take a Throwable.
 */
package vet.inpulse.shared.log

interface LoggerInterface {
    fun log(level: LogLevel, error: Throwable? = null, lazyMessage: () -> String)

    fun t(error: Throwable? = null, lazyMessage: () -> String) = log(LogLevel.TRACE, error, lazyMessage)

    fun v(lazyMessage: () -> String) = log(LogLevel.VERBOSE, null, lazyMessage)

    fun d(lazyMessage: () -> String) = log(LogLevel.DEBUG, null, lazyMessage)

    fun i(lazyMessage: () -> String) = log(LogLevel.INFO, null, lazyMessage)

    fun w(error: Throwable? = null, lazyMessage: () -> String) = log(LogLevel.WARNING, error, lazyMessage)

    fun e(error: Throwable? = null, lazyMessage: () -> String) = log(LogLevel.ERROR, error, lazyMessage)
}
