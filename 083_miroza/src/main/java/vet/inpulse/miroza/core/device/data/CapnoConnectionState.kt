/*
 * Connection state decoded from an integer code; only MainStream and SideStream count as
 * connected.
 */
package vet.inpulse.miroza.core.device.data

enum class CapnoConnectionState(val value: Int) {
    Unknown(0),
    NotConnected(1),
    MainStream(2),
    SideStream(3);

    val isConnected get() = this in arrayOf(MainStream, SideStream)

    companion object {
        // Codes outside 0–3 fall back to Unknown, just like code 0.
        fun parseFrom(value: Int) = CapnoConnectionState.entries.find { it.value == value } ?: Unknown
    }
}
