/*
 * Exception for an unsupported protocol version, with optional message and cause constructors.
 */
package vet.inpulse.miroza.core.protocol

class UnsupportedProtocolVersion : Exception {
    constructor() : super("Unsuported Protocol Version Exception")

    constructor(message: String?) : super(message)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
