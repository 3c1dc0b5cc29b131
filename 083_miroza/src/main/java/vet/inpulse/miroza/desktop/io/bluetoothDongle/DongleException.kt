/*
 * Exception for dongle failures; with no arguments its message is "Dongle Exception", otherwise
 * message and cause go to Exception.
 */
package vet.inpulse.miroza.desktop.io.bluetoothDongle

class DongleException : Exception {
    constructor() : super("Dongle Exception")
    constructor(message: String?) : super(message)
    constructor(cause: Throwable?) : super(cause)
    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
