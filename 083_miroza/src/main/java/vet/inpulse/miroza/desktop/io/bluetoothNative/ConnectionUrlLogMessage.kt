/*
 * Builds the message text, with the given URL embedded, each time it is invoked.
 */
package vet.inpulse.miroza.desktop.io.bluetoothNative

internal class ConnectionUrlLogMessage(
    private val url: String,
) : () -> String {
    override fun invoke(): String = "ConnectionURL: $url"
}
