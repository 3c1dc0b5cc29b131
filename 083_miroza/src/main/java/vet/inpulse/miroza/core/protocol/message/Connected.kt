package vet.inpulse.miroza.core.protocol.message

data class Connected(
    /**
     * The version of a legacy protocol, or null if none was reported.
     */
    val legacyProtocolVersion: Int? = null
) : Message(MessageType.Connected) {
    /**
     * Custom text adds the protocol version only when one was reported.
     */
    override fun toString(): String {
        return buildString {
            append("Connected")
            if (legacyProtocolVersion != null) {
                append(" (with protocol version $legacyProtocolVersion)")
            }
        }
    }
}
