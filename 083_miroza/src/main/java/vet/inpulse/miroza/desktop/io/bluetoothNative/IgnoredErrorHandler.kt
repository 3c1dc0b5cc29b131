/*
 * Error callback that accepts any Throwable and does nothing with it.
 */
package vet.inpulse.miroza.desktop.io.bluetoothNative

internal object IgnoredErrorHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = Unit
}
