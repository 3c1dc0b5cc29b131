/*
 * Tests InPulseProtocolV2 on okio Buffers. Messages are serialized and read back for equality, the
 * GetInfo and MyInfo bytes are checked against UnknownDeviceProtocol, and an unknown command byte
 * must give a failed Result. The framing tests wrap payloads with EncoderSink and read them
 * through DecoderSource, checking that leading noise, a corrupted packet and a too-short size are
 * skipped. The last tests replay recorded ECG chunks through SampleGenerators.ecg and parse
 * RespironicsProtocol capnography packets, unknown ones included.
 */
package vet.inpulse.miroza

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import okio.Buffer
import okio.buffer
import vet.inpulse.miroza.core.device.data.AccessPoint
import vet.inpulse.miroza.core.device.data.BatteryInfo
import vet.inpulse.miroza.core.device.data.NibpStatus
import vet.inpulse.miroza.core.device.data.PpgState
import vet.inpulse.miroza.core.device.data.WifiAuthMode
import vet.inpulse.miroza.core.device.data.WifiEvent
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.core.protocol.CodecSpec
import vet.inpulse.miroza.core.protocol.InPulseProtocolV2
import vet.inpulse.miroza.core.protocol.UnknownDeviceProtocol
import vet.inpulse.miroza.core.protocol.capno.CO2Waveform
import vet.inpulse.miroza.core.protocol.capno.GetSensorSettings
import vet.inpulse.miroza.core.protocol.capno.RespironicsProtocol
import vet.inpulse.miroza.core.protocol.capno.SensorSetting
import vet.inpulse.miroza.core.protocol.message.BatteryInfoMessage
import vet.inpulse.miroza.core.protocol.message.EcgDataMessage
import vet.inpulse.miroza.core.protocol.message.EcgGain
import vet.inpulse.miroza.core.protocol.message.EcgModuleSample
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate
import vet.inpulse.miroza.core.protocol.message.GetInfo
import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.ModuleConfig
import vet.inpulse.miroza.core.protocol.message.ModulePacket
import vet.inpulse.miroza.core.protocol.message.MyInfo
import vet.inpulse.miroza.core.protocol.message.NibpDataMessage
import vet.inpulse.miroza.core.protocol.message.NibpModuleSample
import vet.inpulse.miroza.core.protocol.message.OptionalDataType
import vet.inpulse.miroza.core.protocol.message.PpgDataMessage
import vet.inpulse.miroza.core.protocol.message.PpgModuleSample
import vet.inpulse.miroza.core.protocol.message.StartAcquisition
import vet.inpulse.miroza.core.protocol.message.StopNibp
import vet.inpulse.miroza.core.protocol.message.Timestamp
import vet.inpulse.miroza.core.protocol.message.WifiEventMessage
import vet.inpulse.miroza.core.protocol.packet.DecoderSource
import vet.inpulse.miroza.core.protocol.packet.EncoderSink
import vet.inpulse.miroza.core.util.data_generator.SampleGenerators

class InPulseProtocolV2Test {
    private val protocol = InPulseProtocolV2()

    /**
     * getOrThrow rethrows a deserialization failure, and the exhausted check catches a reader that
     * stops short of what the writer produced, which equality alone would not reveal.
     */
    private fun roundTrip(message: Message): Message {
        val buffer = Buffer()
        protocol.serialize(message, buffer)
        val result = protocol.deserialize(buffer).getOrThrow()
        assertTrue(buffer.exhausted(), "payload of $message not fully read")
        return result
    }

    @Test
    fun messagesSurviveSerializationRoundTrip() {
        // The first sample uses the signed 24-bit extremes and the second leaves its first field
        // null, so both bounds and the absent case are covered.
        val ecg = EcgDataMessage(
            ModulePacket(
                sampleIdOfFirst = 1200,
                samples = listOf(
                    EcgModuleSample(byteArrayOf(1, 2, 3), intArrayOf(-8_388_608, 0, 8_388_607)),
                    EcgModuleSample(null, intArrayOf(-1, 42, 1000)),
                ),
                optionalData = mapOf(OptionalDataType.TIMESTAMP to Timestamp(1_700_000_000_123L)),
            )
        )
        val ppg = PpgDataMessage(
            ModulePacket(7, listOf(PpgModuleSample(100_000, 200_000, 3_000, 4_000, PpgState(2, 1, 30, 3, 2, 40, 5))))
        )
        // The second NIBP sample leaves its optional fields at their defaults, so defaults are
        // round-tripped as well.
        val nibp = NibpDataMessage(
            ModulePacket(
                40,
                listOf(
                    NibpModuleSample(120.5f, NibpStatus.CONTROLLING, filter1 = 1.5f, control = -2f),
                    NibpModuleSample(0f, NibpStatus.IDLE),
                ),
            )
        )
        val wifi = WifiEventMessage(
            WifiEvent.AccessPointFound(AccessPoint("clinic", RemoteAddress("A1:B2:C3:D4:E5:F6"), WifiAuthMode.Wpa2Psk, -67))
        )
        // Covers data packets, a Wi-Fi event, a configuration with three modules, both BatteryInfo
        // variants and an object message.
        val messages = listOf(
            ecg,
            ppg,
            nibp,
            wifi,
            StartAcquisition(listOf(ModuleConfig.Ecg(EcgSamplingRate.Hz500, EcgGain.Gain2), ModuleConfig.Ppg(), ModuleConfig.Temperature())),
            BatteryInfoMessage(BatteryInfo.Normal(240, 85, 2981, true)),
            BatteryInfoMessage(BatteryInfo.Unknown),
            StopNibp,
        )
        for (message in messages) {
            assertEquals(message, roundTrip(message))
        }
    }

    @Test
    fun getInfoAndMyInfoUseTheBytesOfTheUnknownDeviceProtocol() {
        // A device found with the unknown device protocol must keep answering the same way.
        val myInfo = MyInfo(2, 0x07, 12, RemoteAddress("00:11:22:33:44:55"))
        for (message in listOf(GetInfo, myInfo)) {
            val buffer = Buffer()
            protocol.serialize(message, buffer)
            // Both messages must read back through UnknownDeviceProtocol, so V2 cannot change
            // their bytes.
            assertEquals(message, UnknownDeviceProtocol.deserialize(buffer).getOrThrow())
        }
    }

    @Test
    fun unknownCommandByteIsAFailureNotAnException() {
        // The unknown byte comes back as a failed Result instead of an exception.
        val result = protocol.deserialize(Buffer().writeByte(0xEE))
        assertTrue(result.isFailure)
    }

    @Test
    fun framedPacketsAreDecodedAndACorruptedOneIsSkipped() {
        val spec = CodecSpec(2)
        val wire = Buffer()
        // The encoder adds framing around each payload written between startPacket and endPacket;
        // flush pushes the finished bytes into wire.
        val encoder = EncoderSink(wire, spec.startByte, spec.sizeBytes)
        val first = Buffer().apply { protocol.serialize(StopNibp, this) }
        val second = Buffer().apply { protocol.serialize(BatteryInfoMessage(BatteryInfo.Normal(10, 50)), this) }
        for (payload in listOf(first, second)) {
            encoder.startPacket()
            encoder.write(payload, payload.size)
            encoder.endPacket()
        }
        encoder.flush()
        val bytes = wire.readByteArray()
        // Noise before the first start byte and a flipped payload byte in the first packet: the
        // decoder resynchronises and only the intact second packet comes out.
        val corrupted = bytes.copyOf().also { it[4] = (it[4] + 1).toByte() }
        val decoder = DecoderSource(Buffer().write(byteArrayOf(0x01, 0x02)).write(corrupted), spec.startByte, spec.sizeBytes).buffer()
        val packet = Buffer()
        // One read yields one decoded packet of at most maxReceiveSize bytes; the corrupted first
        // packet is dropped, so the battery message arrives first.
        decoder.read(packet, spec.maxReceiveSize)
        assertEquals(BatteryInfoMessage(BatteryInfo.Normal(10, 50)), protocol.deserialize(packet).getOrThrow())

        // The unaltered bytes decode into both packets in order, showing that the flipped byte
        // alone caused the drop.
        val intact = DecoderSource(Buffer().write(bytes), spec.startByte, spec.sizeBytes).buffer()
        val decoded = List(2) {
            val out = Buffer()
            intact.read(out, spec.maxReceiveSize)
            protocol.deserialize(out).getOrThrow()
        }
        assertEquals(listOf<Message>(StopNibp, BatteryInfoMessage(BatteryInfo.Normal(10, 50))), decoded)
    }

    @Test
    fun aSizeShorterThanTheFrameOverheadIsSkipped() {
        val spec = CodecSpec(2)
        val wire = Buffer()
        val encoder = EncoderSink(wire, spec.startByte, spec.sizeBytes)
        val payload = Buffer().apply { protocol.serialize(StopNibp, this) }
        encoder.startPacket()
        encoder.write(payload, payload.size)
        encoder.endPacket()
        encoder.flush()
        // A start byte with size 1, shorter than the 4-byte overhead, then an intact packet.
        val noisy = Buffer().write(byteArrayOf(0x7E, 0x00, 0x01)).write(wire.readByteArray())
        val decoder = DecoderSource(noisy, spec.startByte, spec.sizeBytes).buffer()
        val packet = Buffer()
        // The decoder skips the short frame and resynchronises on the intact packet that follows.
        decoder.read(packet, spec.maxReceiveSize)
        assertEquals(StopNibp, protocol.deserialize(packet).getOrThrow())
    }

    @Test
    fun recordedExamChunksReplayInALoop() {
        // Recorded exams hold one [int32 length][ECG payload] chunk per message.
        val exam = Buffer()
        // Packet p starts at sample id 2p, and its two samples carry 2p and 2p + 1 in channel 0,
        // so the chunks hold 0, 1 and then 2, 3.
        for (packet in 0 until 2) {
            val payload = Buffer()
            InPulseProtocolV2.serializeEcgData(
                payload,
                ModulePacket(packet * 2, List(2) { EcgModuleSample(null, intArrayOf(packet * 2 + it, 0, 0)) }),
            )
            // okio's writeInt is big-endian, and writeAll moves the payload's bytes into exam,
            // leaving payload empty.
            exam.writeInt(payload.size.toInt())
            exam.writeAll(payload)
        }
        val generator = SampleGenerators.ecg(exam)
        // Six reads run past the four recorded samples, so the last two must come from the start
        // again.
        val firstChannel = List(6) { generator.nextSample().channels[0] }
        assertEquals(listOf(0, 1, 2, 3, 0, 1), firstChannel)
    }

    /** One capnography packet: command, nbf (payload plus checksum) and payload, then its checksum. */
    private fun capnoPacket(command: Int, vararg payload: Int): ByteArray {
        // nbf counts the payload plus the checksum byte, hence size + 1; the checksum covers
        // command, nbf and payload. capnoPacket(0x80, 1, 0x0B, 0x5C) yields 0x80, 4, 1, 0x0B, 0x5C
        // and then its checksum.
        val bytes = byteArrayOf(command.toByte(), (payload.size + 1).toByte()) + payload.map { it.toByte() }.toByteArray()
        return bytes + RespironicsProtocol.calculateChecksum(bytes)
    }

    @Test
    fun capnographyPacketsAreReadFromTheirCommandByteAndUnknownOnesAreSkippedWhole() {
        // A CO2 waveform: sync byte, then 1500 in two 7-bit bytes, which reads as 5.0.
        val waveform = capnoPacket(0x80, 1, 0x0B, 0x5C)
        // 0x0B is 11 and 0x5C is 92, so 11 × 128 + 92 = 1500; the leading 0x00 is passed over and
        // reading starts at the command byte.
        assertEquals(CO2Waveform(1, 5.0f, null), RespironicsProtocol.deserializeMessage(byteArrayOf(0x00) + waveform))

        // An unknown 0xF0 packet, a 0x84 settings reply, a waveform with three extra payload
        // bytes, and the plain waveform, back to back.
        val stream = Buffer()
            .write(capnoPacket(0xF0, 1, 2))
            .write(capnoPacket(0x84, 0x7E, 5, 6))
            .write(capnoPacket(0x80, 2, 0x0B, 0x5C, 0x7F, 3, 4))
            .write(waveform)
        // Each call reads one packet; the unknown one gives null but is still consumed whole,
        // otherwise the later packets would be misaligned.
        val packets = List(4) { RespironicsProtocol.deserializeMessage(stream) }
        assertEquals(
            listOf(null, GetSensorSettings(SensorSetting.Invalid), CO2Waveform(2, 5.0f, null), CO2Waveform(1, 5.0f, null)),
            packets,
        )
        // Exhaustion shows that the extra waveform bytes and every checksum were consumed with
        // their packets.
        assertTrue(stream.exhausted())
    }
}
