/*
 * Adds a reified getLogger that tags loggers with T's simple name, or "" if there is none.
 */
package vet.inpulse.shared.log

inline fun <reified T> LoggerModule.getLogger(): LoggerInterface {
    return getLogger(tag = T::class.simpleName ?: "")
}
