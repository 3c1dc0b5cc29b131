/*
 * Supplies the same fixed message text each time it is invoked.
 */
package vet.inpulse.miroza.desktop.io.bluetoothNative

internal object CancelingInquiryLogMessage : () -> String {
    override fun invoke(): String = "Canceling inquiry due to coroutine cancellation"
}
