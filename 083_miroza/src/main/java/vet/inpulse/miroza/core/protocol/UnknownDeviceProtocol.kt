/*
 * Encodes and decodes messages for devices with no known protocol: one command byte per message
 * type, followed by a payload specific to that type. serialize gets the command byte from the
 * inherited byteForType table, which is built lazily from mapMessageTypeToByte, writes it, then
 * writes the payload. deserialize reads a command byte, resolves it through typeForByte and reads
 * the matching payload. Bytes with no known type come back as an UnknownMessage, other parse
 * failures as a failed Result, and end of input is thrown.
 */
package vet.inpulse.miroza.core.protocol

import java.io.EOFException
import okio.BufferedSink
import okio.BufferedSource
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.core.protocol.message.Ack
import vet.inpulse.miroza.core.protocol.message.BatteryCharge
import vet.inpulse.miroza.core.protocol.message.Connect
import vet.inpulse.miroza.core.protocol.message.ConnectBt
import vet.inpulse.miroza.core.protocol.message.ConnectUsb
import vet.inpulse.miroza.core.protocol.message.Connected
import vet.inpulse.miroza.core.protocol.message.Disconnect
import vet.inpulse.miroza.core.protocol.message.ExtendedMyInfo
import vet.inpulse.miroza.core.protocol.message.ExtendedMyInfoDeserializer
import vet.inpulse.miroza.core.protocol.message.FirmwareVersion
import vet.inpulse.miroza.core.protocol.message.GetFirmwareVersion
import vet.inpulse.miroza.core.protocol.message.GetInfo
import vet.inpulse.miroza.core.protocol.message.GetMac
import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.MessageType
import vet.inpulse.miroza.core.protocol.message.MyInfo
import vet.inpulse.miroza.core.protocol.message.MyMac
import vet.inpulse.miroza.core.protocol.message.Nack
import vet.inpulse.miroza.core.protocol.message.UnknownMessage
import vet.inpulse.miroza.core.protocol.payloadSerializer.impl.MyInfoSerializer
import vet.inpulse.shared.log.LoggerInterface

/**
 * Protocol implementation for unknown devices.
 */
object UnknownDeviceProtocol : Protocol() {
    /**
     * Prefixes the exception messages raised by serialize.
     */
    private const val TAG = "UnknownDeviceProtocol"

    override fun serialize(message: Message, sink: BufferedSink) {

        // Get the byte matching the type and write it in the sink
        val typeByte = byteForType(message.type)
        // The check runs before any write, so a rejected message leaves nothing in the sink.
        if (typeByte == 0xFF) {
            throwUnsupportedMessageSerialization(message, TAG)
        }
        // writeByte keeps only the low eight bits of the Int, so 0xA2 goes out as a single byte.
        sink.writeByte(typeByte)

        // Write the serialized message to the sink.
        when (message) {
            is Ack -> sink.writeByte(byteForType(message.ackedMessage))
            is Nack -> sink.writeByte(byteForType(message.nackedMessage))
            is MyInfo -> {
                /*
                 * Base MyInfo payload.
                 */
                MyInfoSerializer.serializePayload(sink, message)

                /*
                 * Then the extended MyInfo payload.
                 */
                val extendedMyInfoMessage = ExtendedMyInfo.fromMyInfo(message)
                // The extended payload is written straight after the base one, so the frame is the
                // command byte, then the base MyInfo payload, then the extended payload.
                ExtendedMyInfoDeserializer.serialize(sink, extendedMyInfoMessage)
            }
            is MyMac -> sink.writeUtf8(message.macAddress.toString())
            is FirmwareVersion -> {
                // Worked frame: a FirmwareVersion becomes 0xA2, 0x00, the hardware byte, then the
                // version byte; deserialize reads past the 0x00.
                sink.writeByte(0) // payload size
                sink.writeByte(message.hardwareByte.toInt())
                sink.writeByte(message.firmwareVersion)
            }
            is Connected -> sink.writeByte(message.legacyProtocolVersion ?: 0)
            Connect,
            ConnectBt,
            ConnectUsb,
            Disconnect,
            GetFirmwareVersion,
            GetInfo,
            GetMac -> {
                // Do nothing, these messages only need their byte.
            }
            else -> {
                throwUnsupportedMessageSerialization(message, TAG)
            }
        }
    }

    override fun deserialize(source: BufferedSource): Result<Message> {
        return try {
            // The command byte is consumed before any payload read, so a failure later in the
            // frame leaves the source partway through it.
            val cmdByte: Byte = source.readByte()
            // Types not known by this protocol are logged and returned as an UnknownMessage.
            val messageType = typeForByte(cmdByte)
            val message = when (messageType) {
                MessageType.Ack -> Ack(typeForByte(source.readByte()))
                MessageType.Nack -> Nack(typeForByte(source.readByte()))
                MessageType.ConnectUsb -> ConnectUsb
                MessageType.ConnectBt -> ConnectBt
                // A null legacy version is serialized as 0, so it reads back as Connected(0), not
                // null.
                MessageType.Connected -> Connected(source.readByte().toInt())
                MessageType.Disconnect -> Disconnect
                MessageType.GetInfo -> GetInfo
                MessageType.MyInfo -> MyInfoSerializer.deserializePayload(source)
                MessageType.GetMac -> GetMac
                // Reads a fixed 17 bytes, the length of six hex pairs with five separators, and
                // uppercases them.
                MessageType.MyMac -> MyMac(readMacAddressString(source))
                MessageType.GetFirmwareVersion -> GetFirmwareVersion
                MessageType.FirmwareVersion -> {
                    source.readByte() // Payload size
                    FirmwareVersion(hardwareByte = source.readByte(), firmwareVersion = source.readByte().toInt())
                }
                // BatteryCharge carries one charge byte after the command byte.
                MessageType.BatteryCharge -> {
                    /*
                     * The charge byte is read as the payload.
                     */
                    BatteryCharge(source.readByte().toInt())
                }
                else -> {
                    // cmdByte prints as a signed decimal, so 0xF0 is logged as -16.
                    logger.v { "Received a message not known by this protocol: $cmdByte" }
                    UnknownMessage(cmdByte)
                }
            }
            Result.success(message)
        } catch (e: Exception) {
            // End of input is rethrown instead of wrapped, so a caller can tell a short read from
            // a malformed frame.
            if (e is EOFException) {
                throw e
            }
            Result.failure(e)
        }
    }

    override fun mapMessageTypeToByte(type: MessageType): Byte {
        val mac: Byte = 0x30
        val firmwareVersion: Byte = 0xA1.toByte()

        return when (type) {
            MessageType.Ack -> 0x00
            MessageType.Nack -> 0x01
            MessageType.ConnectUsb -> 0x10
            MessageType.ConnectBt -> 0x11
            MessageType.Connected -> 0x12
            MessageType.Disconnect -> 0x14
            MessageType.GetInfo -> 0x15
            MessageType.MyInfo -> 0x16
            MessageType.GetMac -> mac
            // Byte plus Int is Int arithmetic, so the sum is narrowed back; each reply byte sits
            // one above its request byte (0x30 to 0x31, 0xA1 to 0xA2).
            MessageType.MyMac -> (mac + 0x1).toByte()
            MessageType.GetFirmwareVersion -> firmwareVersion
            MessageType.FirmwareVersion -> (firmwareVersion + 0x1).toByte()
            MessageType.BatteryCharge -> 0x33
            else -> 0xFF.toByte()
        }
    }

    /**
     * Used only by the unknown-type branch of deserialize.
     */
    private val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)
}
