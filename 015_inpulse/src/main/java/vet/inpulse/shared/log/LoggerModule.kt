/*
 * Describes a logger factory with a mutable level; the KClass overload forwards to getLogger(tag)
 * with the simple name.
 */
package vet.inpulse.shared.log

import kotlin.reflect.KClass

interface LoggerModule {
    val name: String
    var level: LogLevel

    fun getLogger(tag: String): LoggerInterface

    fun <T : Any> getLogger(clazz: KClass<T>): LoggerInterface {
        return getLogger(tag = clazz.simpleName ?: "")
    }
}
