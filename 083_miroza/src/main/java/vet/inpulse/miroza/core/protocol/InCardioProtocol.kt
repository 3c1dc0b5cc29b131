/*
 * Encodes and decodes device messages as a one-byte command code followed by a payload that
 * depends on the message. mapMessageTypeToByte holds the code table. serialize writes the code,
 * then the payload chosen by the message's runtime class. deserialize reads a code, maps it back
 * with typeForByte and reads the matching payload. ECG data frames carry only a packet number and
 * channel values, not their counts, so the reader rebuilds their shape from the constructor's
 * samplesPerPacket and channelsPerSample, which must match the sender. Parse errors come back as
 * Result.failure, but EOFException is rethrown.
 */
package vet.inpulse.miroza.core.protocol

import java.io.EOFException

import okio.BufferedSink
import okio.BufferedSource

import vet.inpulse.miroza.core.device.data.EcgLeadOff
import vet.inpulse.miroza.core.device.data.converters.toInCardioLeadOff
import vet.inpulse.miroza.core.protocol.message.Ack
import vet.inpulse.miroza.core.protocol.message.AskConfirm
import vet.inpulse.miroza.core.protocol.message.BatteryCharge
import vet.inpulse.miroza.core.protocol.message.BatteryDuration
import vet.inpulse.miroza.core.protocol.message.BatteryTemperature
import vet.inpulse.miroza.core.protocol.message.Connect
import vet.inpulse.miroza.core.protocol.message.ConnectBt
import vet.inpulse.miroza.core.protocol.message.ConnectUsb
import vet.inpulse.miroza.core.protocol.message.Connected
import vet.inpulse.miroza.core.protocol.message.Disconnect
import vet.inpulse.miroza.core.protocol.message.EcgDataMessage
import vet.inpulse.miroza.core.protocol.message.EcgGain
import vet.inpulse.miroza.core.protocol.message.EcgModuleSample
import vet.inpulse.miroza.core.protocol.message.FirmwareVersion
import vet.inpulse.miroza.core.protocol.message.GetBatteryCharge
import vet.inpulse.miroza.core.protocol.message.GetBatteryDuration
import vet.inpulse.miroza.core.protocol.message.GetBatteryInfo
import vet.inpulse.miroza.core.protocol.message.GetBatteryTemperature
import vet.inpulse.miroza.core.protocol.message.GetFirmwareVersion
import vet.inpulse.miroza.core.protocol.message.GetInfo
import vet.inpulse.miroza.core.protocol.message.GetLeadsOff
import vet.inpulse.miroza.core.protocol.message.GetMac
import vet.inpulse.miroza.core.protocol.message.GoToBootloader
import vet.inpulse.miroza.core.protocol.message.LeadOffMessage
import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.MessageType
import vet.inpulse.miroza.core.protocol.message.ModulePacket
import vet.inpulse.miroza.core.protocol.message.MyInfo
import vet.inpulse.miroza.core.protocol.message.MyMac
import vet.inpulse.miroza.core.protocol.message.Nack
import vet.inpulse.miroza.core.protocol.message.PpgGetDiagnosis
import vet.inpulse.miroza.core.protocol.message.PrepareSendEcg
import vet.inpulse.miroza.core.protocol.message.ReadySendEcg
import vet.inpulse.miroza.core.protocol.message.SetChannelsOn
import vet.inpulse.miroza.core.protocol.message.SetEcgGain
import vet.inpulse.miroza.core.protocol.message.SetMac
import vet.inpulse.miroza.core.protocol.message.StartAcquisition
import vet.inpulse.miroza.core.protocol.message.StopAcquisition
import vet.inpulse.miroza.core.protocol.message.YesConfirm
import vet.inpulse.miroza.core.protocol.payloadSerializer.impl.MyInfoSerializer
import vet.inpulse.miroza.core.util.read24BitInt
import vet.inpulse.miroza.core.util.write24BitInt

/**
 * samplesPerPacket and channelsPerSample are used only when decoding EcgData, to decide how many
 * samples and channel values to read and to turn a packet number back into a sample index.
 */
internal class InCardioProtocol(
    private val samplesPerPacket: Int,
    private val channelsPerSample: Int,
) : Protocol() {
    /**
     * Types without an entry fall to the else branch, yielding null, which the elvis operator
     * replaces with 0xFF. Codes at or above 0x80 need toByte(), so 0xA1 is stored as the negative
     * byte -95.
     */
    override fun mapMessageTypeToByte(type: MessageType): Byte = when (type) {
        MessageType.Ack -> 0
        MessageType.Nack -> 1
        MessageType.AskConfirm -> 2
        MessageType.YesConfirm -> 3
        MessageType.ConnectUsb -> 0x10
        MessageType.ConnectBt -> 0x11
        MessageType.Connected -> 0x12
        MessageType.Disconnect -> 0x14
        MessageType.GetInfo -> 0x15
        MessageType.MyInfo -> 0x16
        MessageType.GetMac -> 0x30
        MessageType.MyMac -> 0x31
        MessageType.SetMac -> 0x57
        MessageType.GetFirmwareVersion -> 0xA1.toByte()
        MessageType.FirmwareVersion -> 0xA2.toByte()
        MessageType.SetEcgGain -> 0x55
        MessageType.SetChannelsOn -> 0x56
        MessageType.PrepareSendEcg -> 0x23
        MessageType.ReadySendEcg -> 0x24
        MessageType.StartAcquisition -> 0x21
        MessageType.StopAcquisition -> 0x20
        MessageType.EcgData -> 0x25
        MessageType.GetBatteryCharge -> 0x32
        MessageType.BatteryCharge -> 0x33
        MessageType.GetBatteryDuration -> 0x34
        MessageType.BatteryDuration -> 0x35
        MessageType.GetBatteryTemperature -> 0x36
        MessageType.BatteryTemperature -> 0x37
        MessageType.GetLeadsOff -> 0x38
        MessageType.LeadsOff -> 0x39
        MessageType.GoToBootloader -> 0xA0.toByte()
        else -> null
    } ?: 0xFF.toByte()

    override fun serialize(message: Message, sink: BufferedSink) {
        val type = byteForType(message.type)
        // serialize compares the value from byteForType with 0xFF and refuses to write a message
        // whose type yields it. In that case nothing is written to the sink.
        if (type == 0xFF) {
            throwUnsupportedMessageSerialization(message, "InCardioProtocol")
        }
        // The command byte is written before the payload, so every frame starts with the type code
        // that deserialize reads first.
        sink.writeByte(type)
        when (message) {
            is Ack -> sink.writeByte(byteForType(message.ackedMessage))
            is Nack -> sink.writeByte(byteForType(message.nackedMessage))
            is BatteryCharge -> sink.writeByte(message.charge)
            is BatteryDuration -> sink.writeShort(message.duration)
            is BatteryTemperature -> sink.writeShort(message.tempKelvinTimes10)
            is MyInfo -> MyInfoSerializer.serializePayload(sink, message)
            is MyMac -> sink.writeUtf8(message.macAddress.toString())
            is FirmwareVersion -> {
                // The layout is a zero byte, then the hardware byte, then the firmware version.
                // The FirmwareVersion branch of deserialize skips the first byte and reads the
                // other two in this order.
                sink.writeByte(0)
                sink.writeByte(message.hardwareByte.toInt())
                sink.writeByte(message.firmwareVersion)
            }
            is LeadOffMessage -> message.leadOff.toInCardioLeadOff(sink)
            is SetMac -> sink.writeUtf8(message.macAddress.toString())
            is SetEcgGain -> {
                // Only the gain byte is sent, followed by the constant 0xFF.
                sink.writeByte(message.ecgGain.gainValue)
                sink.writeByte(0xFF)
            }
            is SetChannelsOn -> sink.writeByte(message.mask.toInt())
            is EcgDataMessage -> {
                // Packet number is the index of the first sample divided by the packet size
                val packetNumber = message.data.sampleIdOfFirst / message.data.samples.size
                // With sampleIdOfFirst = 40 and 10 samples, the packet number is 4. Integer
                // division drops any remainder, and an empty sample list makes the division throw
                // ArithmeticException before anything past the command byte is written.
                sink.write24BitInt(packetNumber)

                // Samples are written in order, each sample's channels in order, with no count
                // prefix. The reader therefore relies on samplesPerPacket and channelsPerSample to
                // know how many values follow.
                message.data.samples.forEach { sample ->
                    sample.channels.forEach { ch -> sink.write24BitInt(ch) }
                }
            }
            is Connected -> {
                // The version byte is optional. When it is null the frame is just the command
                // byte, which deserialize detects with source.request(1).
                message.legacyProtocolVersion?.let { sink.writeByte(it) }
            }
            // These messages are sent as the command byte alone. For StartAcquisition and
            // StopAcquisition this means any list they hold is not sent, and the decoder rebuilds
            // them with empty lists.
            AskConfirm,
            YesConfirm,
            ConnectUsb,
            ConnectBt,
            Disconnect,
            GetInfo,
            GetMac,
            GetBatteryDuration,
            GetBatteryCharge,
            GetLeadsOff,
            GetBatteryTemperature,
            GetFirmwareVersion,
            is StartAcquisition,
            is StopAcquisition,
            GetBatteryInfo,
            GoToBootloader,
            PrepareSendEcg,
            ReadySendEcg,
            Connect,
            PpgGetDiagnosis,
            -> {
            }
            else -> {
                // Any message class not matched above is rejected here.
                throwUnsupportedMessageSerialization(message, "InCardioProtocol")
            }
        }
    }

    override fun deserialize(source: BufferedSource): Result<Message> = try {
        // An exhausted source makes readByte throw EOFException, which the catch at the end
        // rethrows instead of wrapping.
        val cmdByte = source.readByte()
        val type = typeForByte(cmdByte)
        Result.success(
            when (type) {
                MessageType.ConnectUsb -> ConnectUsb
                MessageType.ConnectBt -> ConnectBt
                MessageType.Disconnect -> Disconnect
                MessageType.GetInfo -> GetInfo
                MessageType.GetMac -> GetMac
                MessageType.YesConfirm -> YesConfirm
                MessageType.AskConfirm -> AskConfirm
                MessageType.GetFirmwareVersion -> GetFirmwareVersion
                MessageType.FirmwareVersion -> {
                    // Leading byte is skipped; it is always written as 0
                    source.readByte()
                    FirmwareVersion(source.readByte(), source.readByte().toInt())
                }
                MessageType.MyInfo -> MyInfoSerializer.deserializePayload(source)
                MessageType.MyMac -> MyMac(readMacAddressString(source))
                MessageType.SetMac -> SetMac(readMacAddressString(source))
                // The payload byte names the acknowledged message type and is mapped through the
                // same table as the command byte.
                MessageType.Ack -> Ack(typeForByte(source.readByte()))
                MessageType.Nack -> Nack(typeForByte(source.readByte()))
                MessageType.Connected -> {
                    // okio's request(1) returns true only if at least one more byte can be
                    // buffered, so a Connected frame without a version byte decodes with a null
                    // version instead of failing.
                    val protocolVersion = if (source.request(1)) source.readByte().toInt() else null
                    Connected(protocolVersion)
                }
                // Only one byte is consumed here.
                MessageType.SetEcgGain -> SetEcgGain(source.readByte().toInt().let { EcgGain.fromGain(it) })
                MessageType.SetChannelsOn -> SetChannelsOn(source.readByte())
                MessageType.PrepareSendEcg -> PrepareSendEcg
                MessageType.ReadySendEcg -> ReadySendEcg
                MessageType.StartAcquisition -> StartAcquisition(emptyList())
                MessageType.StopAcquisition -> StopAcquisition(emptyList())
                MessageType.EcgData -> {
                    // The absolute index is rebuilt as packetNumber * samplesPerPacket. For
                    // example, packet 4 with 10 samples per packet gives 40, which reverses
                    // serialize only when the sender used the same packet size.
                    val packetNumber = source.read24BitInt()
                    val firstIndex = packetNumber * samplesPerPacket
                    EcgDataMessage(
                        ModulePacket(
                            sampleIdOfFirst = firstIndex,
                            samples = List(size = samplesPerPacket) {
                                EcgModuleSample(
                                    null,
                                    channels = IntArray(channelsPerSample) {
                                        source.read24BitInt()
                                    },
                                )
                            },
                            null,
                        ),
                    )
                }
                // readByte is signed, so a charge written as 200 is read back as -56.
                MessageType.BatteryCharge -> BatteryCharge(source.readByte().toInt())
                MessageType.GetBatteryCharge -> GetBatteryCharge
                MessageType.GetBatteryDuration -> GetBatteryDuration
                // okio reads shorts big-endian and signed, so values above 32767 come back
                // negative. For example, 40000 is read as -25536. The same applies to
                // BatteryTemperature.
                MessageType.BatteryDuration -> BatteryDuration(source.readShort().toInt())
                MessageType.GetBatteryTemperature -> GetBatteryTemperature
                MessageType.BatteryTemperature -> BatteryTemperature(source.readShort().toInt())
                MessageType.GetLeadsOff -> GetLeadsOff
                // The lead-off payload is two bytes, passed in read order to
                // EcgLeadOff.fromInCardio.
                MessageType.LeadsOff -> LeadOffMessage(EcgLeadOff.fromInCardio(source.readByte(), source.readByte()))
                MessageType.GoToBootloader -> GoToBootloader
                else -> throw getUnsupportedMessageParsing(cmdByte, "InCardioProtocol")
            },
        )
    } catch (e: Exception) {
        // EOFException is rethrown so the caller can tell a truncated frame from a malformed one.
        // Every other exception, including the unsupported-code error thrown in the else branch,
        // becomes Result.failure.
        if (e is EOFException) {
            throw e
        } else {
            Result.failure(e)
        }
    }

    companion object {
        private const val TAG = "InCardioProtocol"
    }
}
