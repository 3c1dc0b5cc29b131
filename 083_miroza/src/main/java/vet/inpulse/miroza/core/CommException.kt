/*
 * Exception for communication failures; the no-argument form supplies a default message, the
 * others pass message and cause through.
 */
package vet.inpulse.miroza.core

class CommException : Exception {
    constructor() : super("Communication Exception")
    constructor(message: String?) : super(message)
    constructor(cause: Throwable?) : super(cause)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
