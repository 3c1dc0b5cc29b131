/*
 * Tells whether a throwable, or any cause down its chain, is an instance of one of the given
 * classes. A reified single-class form and a preset for socket, unknown-host and socket-timeout
 * exceptions build on it.
 */
package vet.inpulse.shared.utils

import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.reflect.KClass

fun Throwable.isCausedBy(vararg causes: KClass<out Throwable>): Boolean {
    // The thrown object and the causes in the chain match their classes and subclasses.
    if (causes.any { it.java.isAssignableFrom(this::class.java) }) return true
    var c = cause ?: return false
    do {
        if (causes.any { it.java.isAssignableFrom(c::class.java) }) return true
        // The walk ends when a throwable has no cause.
        c = c.cause ?: break
    } while (true)
    return false
}

inline fun <reified A : Throwable> Throwable.isCausedBy() = this.isCausedBy(A::class)

fun Throwable.isCausedByNetworkError(): Boolean = this.isCausedBy(
    SocketException::class,
    UnknownHostException::class,
    SocketTimeoutException::class
)
