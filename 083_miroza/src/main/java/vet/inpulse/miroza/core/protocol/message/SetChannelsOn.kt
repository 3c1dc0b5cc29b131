package vet.inpulse.miroza.core.protocol.message

/**
 * Bit n of the mask enables channel index n; bit 0 is the pad.
 */
internal data class SetChannelsOn(val mask: Byte) : Message(MessageType.SetChannelsOn) {

    companion object {

        /**
         * Turn on only the pad (channel index 0). Disable channel indices 1 and 2.
         */
        val PAD_ON_CHANNELS_OFF = SetChannelsOn(0b001)

        /**
         * Turn on only channel indices 1 and 2. Disable pad (channel index 0).
         */
        val PAD_OFF_CHANNELS_ON = SetChannelsOn(0b110)
    }
}
