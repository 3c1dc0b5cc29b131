package vet.inpulse.miroza.core.protocol

import okio.BufferedSink
import okio.BufferedSource
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.MessageType
import vet.inpulse.miroza.core.util.toHex

/**
 * The protocol interfacing the communication service with the device.
 */
abstract class Protocol {

    companion object {
        const val PROTOCOL_UNKNOWN_MESSAGE_TYPE_BYTE = 0xFF
    }

    /**
     * Returns Nothing so callers need no value after the call.
     */
    protected fun throwUnsupportedMessageSerialization(message: Message, tag: String): Nothing {
        throw ProtocolSerializationException("$tag: message is not supported by this protocol. Message: $message.")
    }

    /**
     * Returned rather than thrown so deserializers can wrap it in a failed Result.
     */
    protected fun getUnsupportedMessageParsing(cmdByte: Byte, tag: String): ProtocolParseException {
        return ProtocolParseException("$tag: message is not supported by this protocol. cmd byte: ${cmdByte.toHex()}")
    }

    /**
     * Write the serialized version of the message to the given sink.
     *
     * @throws ProtocolSerializationException
     */
    abstract fun serialize(message: Message, sink: BufferedSink)

    /**
     * Read bytes from the source and return the deserialized version of the [Message].
     *
     * @param source
     * Parse errors are returned as a failed [Result].
     */
    abstract fun deserialize(source: BufferedSource): Result<Message>

    /**
     * Map a given [MessageType] to a command byte.
     */
    abstract fun mapMessageTypeToByte(type: MessageType): Byte?

    /**
     * Lazily computed mapping between each [MessageType] and its command byte, according to
     * the [mapMessageTypeToByte] implementation.
     * The first array is indexed by the unsigned command byte and holds its message type
     * ([MessageType.Unknown] when no type maps to it). The second array is indexed by the
     * message type ordinal and holds its command byte (0xFF when the type has no byte).
     */
    private val commandsToBytesMapping: Pair<Array<MessageType>, IntArray> by lazy {

        // Built once on first use from mapMessageTypeToByte; a byte mapped by two types resolves
        // to whichever type comes later in entry order.
        MessageType.entries.let { values ->
            val types = Array(0xFF + 1) { MessageType.Unknown }
            // 0xFF doubles as "no byte", so a type really mapped to 0xFF is indistinguishable from
            // an unmapped one.
            val commands = IntArray(values.size) { 0xFF }

            values.forEach { type ->
                val b = mapMessageTypeToByte(type)
                b?.let { byteValue ->
                    types[byteValue.toUByte().toInt()] = type
                    // Stored signed, so 0xA1 is kept as -95 here; writeByte still emits the same
                    // low eight bits.
                    commands[type.ordinal] = byteValue.toInt()
                }
            }
            Pair(types, commands)
        }
    }

    /**
     * Get the command byte for a given [MessageType] based on the result of [mapMessageTypeToByte].
     */
    fun byteForType(messageType: MessageType): Int {
        return commandsToBytesMapping.second[messageType.ordinal]
    }

    /**
     * Find the [MessageType] matching a command byte.
     */
    fun typeForByte(b: Byte): MessageType {
        // A Byte never exceeds 127, so this branch is never taken; every byte indexes the
        // 256-entry table through its unsigned value.
        return if (b > 0xFF) {
            MessageType.Unknown
        } else {
            commandsToBytesMapping.first[b.toUByte().toInt()]
        }
    }

    protected fun getNotEnoughBytesException(
        messageType: MessageType,
        neededBytes: Long,
        tag: String
    ): ProtocolParseException {

        return ProtocolParseException("$tag: Needed $neededBytes to deserialize $messageType.")
    }

    /**
     * Read a MAC address string on the given [BufferedSource] and make it UPPERCASE.
     */
    fun readMacAddressString(source: BufferedSource): RemoteAddress {
        // A textual MAC is exactly 17 characters, six hex pairs and five separators; fewer bytes
        // available makes the read throw EOFException.
        val macAddress = source.readUtf8(17L).uppercase()
        return RemoteAddress(macAddress)
    }
}
