/*
 * Translates Message objects to and from the monitor's binary frames. Each frame is one command
 * byte followed by a payload whose layout depends on the message type. serialize looks up the
 * command byte, writes it, then dispatches on the message class. deserialize reads the byte, maps
 * it back to a MessageType, decodes the matching payload and wraps the message in a Result.
 * Payloads are handled by private helpers for ECG, PPG, PPG state and calibration layouts, and by
 * the shared MyInfo, battery, NIBP and PPG serializers. The constructor flags are fixed per
 * instance and choose PPG layouts with no marker in the bytes, so both ends need the same flags.
 */
package vet.inpulse.miroza.core.protocol

import okio.BufferedSink
import okio.BufferedSource
import vet.inpulse.miroza.core.device.data.BatteryInfo
import vet.inpulse.miroza.core.device.data.NibpStatus
import vet.inpulse.miroza.core.device.data.PpgCalibrationParameters
import vet.inpulse.miroza.core.device.data.PpgDiagnosis
import vet.inpulse.miroza.core.device.data.PpgSampleStatus
import vet.inpulse.miroza.core.device.data.PpgState
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.core.protocol.message.Ack
import vet.inpulse.miroza.core.protocol.message.BatteryInfoMessage
import vet.inpulse.miroza.core.protocol.message.Connect
import vet.inpulse.miroza.core.protocol.message.Disconnect
import vet.inpulse.miroza.core.protocol.message.EcgPpgData
import vet.inpulse.miroza.core.protocol.message.GetBatteryInfo
import vet.inpulse.miroza.core.protocol.message.GetInfo
import vet.inpulse.miroza.core.protocol.message.GetMac
import vet.inpulse.miroza.core.protocol.message.GetNibpCalibrationParameters
import vet.inpulse.miroza.core.protocol.message.GoToBootloader
import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.MessageType
import vet.inpulse.miroza.core.protocol.message.ModulePacket
import vet.inpulse.miroza.core.protocol.message.MonitorEcgSample
import vet.inpulse.miroza.core.protocol.message.MonitorPpgSample
import vet.inpulse.miroza.core.protocol.message.MyInfo
import vet.inpulse.miroza.core.protocol.message.MyMac
import vet.inpulse.miroza.core.protocol.message.Nack
import vet.inpulse.miroza.core.protocol.message.NibpCalibrationParameters
import vet.inpulse.miroza.core.protocol.message.NibpDataMessage
import vet.inpulse.miroza.core.protocol.message.NibpModuleSample
import vet.inpulse.miroza.core.protocol.message.NibpProcedureCanceledByDevice
import vet.inpulse.miroza.core.protocol.message.NibpProcedurePeakFound
import vet.inpulse.miroza.core.protocol.message.NibpProcedureStartedByDevice
import vet.inpulse.miroza.core.protocol.message.Ping
import vet.inpulse.miroza.core.protocol.message.Pong
import vet.inpulse.miroza.core.protocol.message.PpgDiagnosisMessage
import vet.inpulse.miroza.core.protocol.message.PpgGetDiagnosis
import vet.inpulse.miroza.core.protocol.message.PpgGetParameters
import vet.inpulse.miroza.core.protocol.message.PpgParameters
import vet.inpulse.miroza.core.protocol.message.PpgSetParameters
import vet.inpulse.miroza.core.protocol.message.PpgStartCalibration
import vet.inpulse.miroza.core.protocol.message.SetMac
import vet.inpulse.miroza.core.protocol.message.SetNibpCalibrationParameters
import vet.inpulse.miroza.core.protocol.message.SetNibpCalibrationPressure
import vet.inpulse.miroza.core.protocol.message.StartEcgPpg
import vet.inpulse.miroza.core.protocol.message.StartNibp
import vet.inpulse.miroza.core.protocol.message.StartNibpCalibration
import vet.inpulse.miroza.core.protocol.message.StartTemp
import vet.inpulse.miroza.core.protocol.message.StopAll
import vet.inpulse.miroza.core.protocol.message.StopNibp
import vet.inpulse.miroza.core.protocol.message.TempDataMessage
import vet.inpulse.miroza.core.protocol.message.TempModuleSample
import vet.inpulse.miroza.core.protocol.nibp.NibpMessageSerializer
import vet.inpulse.miroza.core.protocol.payloadSerializer.impl.BatteryInfoSerializer
import vet.inpulse.miroza.core.protocol.payloadSerializer.impl.MyInfoSerializer
import vet.inpulse.miroza.core.protocol.ppg.PpgCommonSerializer
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.miroza.core.util.read22BitInt
import vet.inpulse.miroza.core.util.read24BitUInt
import vet.inpulse.miroza.core.util.readByteAsInt
import vet.inpulse.miroza.core.util.readFloat
import vet.inpulse.miroza.core.util.write22BitInt
import vet.inpulse.miroza.core.util.write24BitInt

/**
 * Basic Monitor protocol.
 *
 * @param nibpSamplesPerPacket Number of NIBP samples per packet
 */
class MonitorBasicProtocol(
    /**
     * Number of NIBP samples in each NIBP data packet
     */
    private val nibpSamplesPerPacket: Int = 4,
    /**
     * Whether the protocol supports PPG diagnosis
     */
    private val supportsPpgDiagnosis: Boolean = true,
    /**
     * Whether the protocol uses the PPG calibration parameters v2
     */
    private val supportsPpgCalibrationV2: Boolean = true,
    /**
     * Whether the protocol uses PpgSampleV2
     */
    private val supportsPpgSampleV2: Boolean = true,
) : Protocol() {
    /**
     * TAG is passed to the unsupported-message helpers, so the errors they build name this
     * protocol.
     */
    companion object {
        const val TAG = "MonitorBasicProtocol"
    }

    /**
     * The logger is used only when a battery payload cannot be decoded.
     */
    val logger: LoggerInterface = mirozaLogModule.getLogger("MonitorBasicProtocol")

    /**
     * Writes one frame: the command byte, then the payload for the message class. The PPG
     * diagnosis and calibration checks run after the command byte is written, so when they reject
     * a message the sink already holds that byte. Messages with no matching branch are passed to
     * throwUnsupportedMessageSerialization.
     */
    override fun serialize(message: Message, sink: BufferedSink) {
        val cmdByte = byteForType(message.type)
        // 255 is the unsigned form of 0xFF, the code mapMessageTypeToByte gives every type it has
        // no entry for. The check runs before anything reaches the sink.
        if (cmdByte == 255) {
            throwUnsupportedMessageSerialization(message, TAG)
        }

        // okio writeByte keeps only the low 8 bits of the Int, so exactly one byte goes out.
        sink.writeByte(cmdByte)

        when (message) {
            is Ack -> sink.writeByte(byteForType(message.ackedMessage))
            is Nack -> sink.writeByte(byteForType(message.nackedMessage))
            is MyInfo -> MyInfoSerializer.serializePayload(sink, message)
            is MyMac -> sink.writeUtf8(message.macAddress.toString())
            is BatteryInfoMessage -> BatteryInfoSerializer.serializePayload(sink, message)
            is TempDataMessage -> {
                sink.writeIntLe(message.data.sampleIdOfFirst * message.data.samples.size)
                // Each temperature sample is written as two big-endian 16-bit values (okio
                // writeShort), 4 bytes per sample. The header before them is written
                // little-endian.
                for (sample in message.data.samples) {
                    sink.writeShort(sample.rawTemp1.toInt())
                    sink.writeShort(sample.rawTemp2.toInt())
                }

            }
            is EcgPpgData -> {
                // Layout: a 4-byte little-endian packet id, then two ECG samples, then one PPG
                // sample. Each ECG sample is a lead-off byte followed by three 24-bit leads. The
                // PPG layout follows the sample's own variant.
                sink.writeIntLe(message.packetId)
                writeEcgSample(sink, message.ecgSample1)
                writeEcgSample(sink, message.ecgSample2)
                writePpgSample(sink, message.ppgSample)
            }
            is NibpDataMessage -> {
                // The wire carries a packet sequence number, not a sample id. deserialize
                // multiplies it back by nibpSamplesPerPacket. Example: sampleIdOfFirst 40 with 4
                // samples is sent as 10, and read back as 10 * 4 = 40. An empty sample list makes
                // this integer division throw ArithmeticException.
                val sequenceId = message.data.sampleIdOfFirst / message.data.samples.size
                sink.writeIntLe(sequenceId)
                // Every sample in the list is written, 5 bytes each: the float bits and a status
                // byte. The reader always reads exactly nibpSamplesPerPacket samples, so the list
                // length has to equal that setting for the frame to decode.
                for (i in 0..< message.data.samples.size) {
                    val sample = message.data.samples[i]
                    // toBits keeps the exact IEEE 754 bit pattern of the pressure, written as a
                    // little-endian 32-bit integer.
                    sink.writeIntLe(sample.bloodPressure.toBits())
                    sink.writeByte(sample.status.statusValue.toInt())
                }
            }
            is StartNibp -> NibpMessageSerializer.writeStartNibp(sink, message)
            is PpgSetParameters -> writePpgParameters(sink, message.params)
            is PpgParameters -> writePpgParameters(sink, message.params)
            is PpgDiagnosisMessage -> {
                // Refused when the flag is off. This matches deserialize, which returns a failure
                // for this code in that case.
                if (!supportsPpgDiagnosis) {
                    throwUnsupportedMessageSerialization(message, TAG)
                }

                PpgCommonSerializer.writePpgDiagnosis(sink, message.diagnosis)
            }
            is PpgStartCalibration -> {
                // A variant is written only when it agrees with supportsPpgCalibrationV2: V1 needs
                // the flag off and V2 needs it on. Any other pairing is rejected, because
                // deserialize chooses the calibration layout from the same flag and could not read
                // a mismatched one.
                if (message.params is PpgCalibrationParameters.V1 && !supportsPpgCalibrationV2) {
                    writePpgCalibrationParametersV1(sink, message.params)
                } else if (message.params is PpgCalibrationParameters.V2 && supportsPpgCalibrationV2) {
                    writePpgCalibrationParametersV2(sink, message.params)
                } else {
                    throwUnsupportedMessageSerialization(message, TAG)
                }
            }
            is NibpCalibrationParameters -> {
                // The three NIBP calibration payloads go through NibpMessageSerializer.
                // deserialize reads them back with its matching read functions.
                NibpMessageSerializer.writeNibpCalibrationParameters(sink, message.calibrationGain)
            }
            is SetNibpCalibrationParameters -> {
                NibpMessageSerializer.writeSetNibpCalibrationParameters(sink, message.calibrationGain)
            }
            is SetNibpCalibrationPressure -> {
                NibpMessageSerializer.writeSetNibpCalibrationPressure(sink, message.pressure)
            }
            is Connect, Disconnect, GetBatteryInfo,
            GetInfo, GetMac, PpgGetParameters,
            -> {}
            is PpgGetDiagnosis -> if (!supportsPpgDiagnosis) throwUnsupportedMessageSerialization(message, TAG)
            // These objects carry no payload, so their frame is only the command byte already
            // written.
            GoToBootloader,
            Ping,
            Pong,
            StartEcgPpg,
            StartTemp,
            StopAll,
            StopNibp,
            GetNibpCalibrationParameters,
            StartNibpCalibration,
            NibpProcedureStartedByDevice,
            NibpProcedureCanceledByDevice,
            NibpProcedurePeakFound,
            -> {}
            else -> {
                // Any other message class is rejected, including SetMac, which deserialize accepts
                // but which has no branch here.
                throwUnsupportedMessageSerialization(message, TAG)
            }
        }
    }

    /**
     * Shared by PpgSetParameters and PpgParameters, so both messages carry the same state bytes.
     */
    private fun writePpgParameters(sink: BufferedSink, state: PpgState) {
        // Parameter state written here uses the sample flag to pick the 7-byte V1 or the
        // 5-byte V2 layout, matching readPpgState.
        if (supportsPpgSampleV2) {
            writePpgStateV2(sink, state)
        } else {
            writePpgStateV1(sink, state)
        }
    }

    /**
     * Reads one command byte and decodes the payload for its type. Unknown codes, and PPG
     * diagnosis codes while the flag is off, return Result.failure without reading further. A
     * source that ends mid-payload makes okio throw EOFException, which leaves this function as an
     * exception rather than a failure; only battery info recovers on its own.
     */
    override fun deserialize(source: BufferedSource): Result<Message> {
        val cmdByte = source.readByte()
        val message = when (typeForByte(cmdByte)) {
            // Ack and Nack carry one extra byte: the command code of the answered message, mapped
            // back to its type.
            MessageType.Ack -> Ack(typeForByte(source.readByte()))
            MessageType.Nack -> Nack(typeForByte(source.readByte()))
            MessageType.Ping -> Ping
            MessageType.Pong -> Pong
            MessageType.Connect -> Connect
            MessageType.Disconnect -> Disconnect
            MessageType.GetInfo -> GetInfo
            MessageType.MyInfo -> MyInfoSerializer.deserializePayload(
                source,
            )
            MessageType.GetMac -> GetMac
            // On the write side, MyMac is sent as the UTF-8 text of macAddress.toString() with no
            // length field ahead of it.
            MessageType.MyMac -> MyMac(readMacAddressString(source))
            MessageType.SetMac -> SetMac(readMacAddressString(source))

            MessageType.TempData -> {
                // Reads a 4-byte little-endian packet id and exactly one sample of two big-endian
                // shorts. The packet id is used directly as that sample's id.
                val tempPacketId = source.readIntLe()
                val sample1 = TempModuleSample(
                    source.readShort(),
                    source.readShort(),
                )

                val moduleData = ModulePacket(
                    tempPacketId,
                    listOf(sample1),
                    optionalData = null,
                )

                TempDataMessage(moduleData)
            }

            MessageType.NibpData -> {
                val packetId = source.readIntLe()
                // List(n) runs the lambda for indices 0 until n in order, so the samples are read
                // one after another. Each is a float followed by a status byte.
                val samples = List(nibpSamplesPerPacket) {
                    val bloodPressure = source.readFloat()
                    val measurementStatus = NibpStatus.withValue(source.readByte())

                    NibpModuleSample(bloodPressure, measurementStatus)
                }

                // Rebuilds the first sample id from the sequence number, reversing the division in
                // serialize. Example: packet 10 with 4 samples per packet gives 40.
                val moduleData = ModulePacket(
                    packetId * nibpSamplesPerPacket,
                    samples,
                    optionalData = null,
                )

                NibpDataMessage(moduleData)
            }

            MessageType.StartNibpProcedure -> {
                val maxPressure = source.readShortLe()
                val slope = source.readShortLe()
                val finalCuffPressure = source.readByte()
                val minimumCurrent = source.readByte()
                val noCuffTime = source.readByte()
                val controlP = source.readFloat()
                val controlI = source.readFloat()
                val controlD = source.readFloat()
                StartNibp(
                    maxPressure,
                    slope,
                    finalCuffPressure,
                    minimumCurrent,
                    noCuffTime,
                    controlP,
                    controlI,
                    controlD,
                )
            }

            MessageType.NibpCalibrationParameters -> {
                // getOrThrow rethrows a failure from the NIBP reader, so it leaves deserialize as
                // an exception rather than as Result.failure.
                NibpMessageSerializer.readNibpCalibrationParameters(
                    source,
                ).getOrThrow()
            }

            MessageType.SetNibpCalibrationParameters -> {
                NibpMessageSerializer.readSetNibpCalibrationParameters(
                    source,
                ).getOrThrow()
            }

            MessageType.SetNibpCalibrationPressure -> {
                NibpMessageSerializer.readSetNibpCalibrationPressure(
                    source,
                ).getOrThrow()
            }

            // Mirrors serialize: packet id, two ECG samples, then a PPG sample. Here the PPG
            // layout is chosen by supportsPpgSampleV2, not by anything in the bytes.
            MessageType.EcgPpgData -> {
                val packetId = source.readIntLe()
                val ecgSample1 = readEcgSample(source)
                val ecgSample2 = readEcgSample(source)
                val ppgSample = readPpgSample(source)

                EcgPpgData(packetId, ecgSample1, ecgSample2, ppgSample)
            }

            MessageType.PpgDiagnosis -> {
                // Returns before reading any payload, so the bytes after the command byte stay in
                // the source.
                if (!supportsPpgDiagnosis) {
                    return Result.failure(
                        getUnsupportedMessageParsing(
                            cmdByte,
                            TAG,
                        ),
                    )
                }

                val diagnosis = readPpgDiagnosis(source)

                PpgDiagnosisMessage(diagnosis)
            }

            MessageType.PpgSetParameters -> {
                // PpgSetParameters and PpgParameters share one state layout, chosen by
                // supportsPpgSampleV2.
                val params = readPpgState(source)

                PpgSetParameters(params)
            }

            MessageType.PpgParameters -> {
                val params = readPpgState(source)
                PpgParameters(params)
            }

            MessageType.PpgStartCalibration -> {
                // The bytes hold no version marker, so only the flag decides the layout. serialize
                // refuses to write a variant that disagrees with it.
                val calibrationParameters = if (supportsPpgCalibrationV2) {
                    readPpgCalibrationParametersV2(source)
                } else {
                    readPpgCalibrationParametersV1(source)
                }
                PpgStartCalibration(calibrationParameters)
            }

            // This branch does not fail on a short payload: deserializeBatteryInfo turns a read
            // error into BatteryInfo.Unknown.
            MessageType.BatteryInfo -> deserializeBatteryInfo(source)

            // Command-only types need no payload read, so the singleton is returned as is.
            MessageType.StartEcgPpg -> StartEcgPpg
            MessageType.StartTemp -> StartTemp
            MessageType.StopAll -> StopAll
            MessageType.StopNibp -> StopNibp
            MessageType.StartNibpCalibration -> StartNibpCalibration
            MessageType.GetNibpCalibrationParameters -> GetNibpCalibrationParameters
            MessageType.NibpProcedurePeakFound -> NibpProcedurePeakFound
            MessageType.NibpProcedureStartedByDevice -> NibpProcedureStartedByDevice
            MessageType.NibpProcedureCanceledByDevice -> NibpProcedureCanceledByDevice

            MessageType.PpgGetParameters -> PpgGetParameters
            MessageType.PpgGetDiagnosis -> {
                // Uses the same gate as PpgDiagnosis, so the request and its reply are refused
                // together when the flag is off.
                if (!supportsPpgDiagnosis) {
                    return Result.failure(
                        getUnsupportedMessageParsing(
                            cmdByte,
                            TAG,
                        ),
                    )
                }

                PpgGetDiagnosis
            }

            MessageType.GetBatteryInfo -> GetBatteryInfo
            MessageType.GoToBootloader -> GoToBootloader
            else -> {
                // Any type with no branch here becomes a failure built by
                // getUnsupportedMessageParsing from the raw command byte.
                return Result.failure(
                    getUnsupportedMessageParsing(
                        cmdByte,
                        TAG,
                    ),
                )
            }
        }

        return Result.success(
            message,
        )
    }

    /**
     * Decodes two status bytes into 13 flags. The first byte uses bits 4 to 0 and ignores bits 7
     * to 5. The second byte uses all eight bits, most significant first. Example: 0x11 then 0x80
     * sets ledCurrentInsufficient, spiFail and photodiodeLightInsufficient, and clears the rest.
     */
    private fun readPpgDiagnosis(source: BufferedSource): PpgDiagnosis {
        val byte1 = source.readByteAsInt()
        val byte2 = source.readByteAsInt()

        val ledCurrentInsufficient = (byte1 and (1 shl 4)) > 0
        val ledCurrentSubOptimal = (byte1 and (1 shl 3)) > 0
        val ambientLightTooHigh = (byte1 and (1 shl 2)) > 0
        val ambientLightSaturated = (byte1 and (1 shl 1)) > 0
        val spiFail = (byte1 and (1 shl 0)) > 0

        val photodiodeLightInsufficient = (byte2 and (1 shl 7)) > 0
        val photodiodeLightsSaturated = (byte2 and (1 shl 6)) > 0
        val amplifierGainsAtLimit = (byte2 and (1 shl 5)) > 0
        val signalAmplitudeLow = (byte2 and (1 shl 4)) > 0
        val calibrationFailRed = (byte2 and (1 shl 3)) > 0
        val signalQualityLowRed = (byte2 and (1 shl 2)) > 0
        val activeChannelRed = (byte2 and (1 shl 1)) > 0
        val inactiveChannelRed = (byte2 and (1 shl 0)) > 0

        return PpgDiagnosis(
            ledCurrentInsufficient,
            ledCurrentSubOptimal,
            ambientLightTooHigh,
            ambientLightSaturated,
            spiFail,
            photodiodeLightInsufficient,
            photodiodeLightsSaturated,
            amplifierGainsAtLimit,
            signalAmplitudeLow,
            calibrationFailRed,
            signalQualityLowRed,
            activeChannelRed,
            inactiveChannelRed,
        )
    }

    /**
     * Uses the same flag that picks the PPG sample layout, so parameter messages and the states
     * inside samples always agree within one instance.
     */
    private fun readPpgState(source: BufferedSource): PpgState = if (supportsPpgSampleV2) readPpgStateV2(source) else readPpgStateV1(source)

    /**
     * Command code for each message type. Every type without an entry maps to 0xFF, which
     * serialize treats as unsupported. Codes above 0x7F, such as 0x89, become negative after
     * toByte() but keep the same bit pattern on the wire.
     */
    override fun mapMessageTypeToByte(type: MessageType): Byte = when (type) {
        MessageType.Ping -> 0x04
        MessageType.Pong -> 0x05
        MessageType.Connect -> 0x10
        MessageType.Disconnect -> 0x11
        MessageType.GetInfo -> 0x15
        MessageType.MyInfo -> 0x16
        MessageType.GetMac -> 0x30
        MessageType.MyMac -> 0x31
        MessageType.EcgPpgData -> 0x40
        MessageType.NibpData -> 0x41
        MessageType.TempData -> 0x42
        MessageType.StartEcgPpg -> 0x20
        MessageType.StartTemp -> 0x22
        MessageType.StartNibpProcedure -> 0x21
        MessageType.StopAll -> 0x27
        MessageType.StopNibp -> 0x25
        MessageType.NibpProcedureCanceledByDevice -> 0x26
        MessageType.NibpProcedureStartedByDevice -> 0x28
        MessageType.NibpProcedurePeakFound -> 0x29
        MessageType.Ack -> 0x00
        MessageType.Nack -> 0x01
        MessageType.PpgGetParameters -> 0x50
        MessageType.PpgParameters -> 0x52
        MessageType.PpgSetParameters -> 0x51
        MessageType.PpgGetDiagnosis -> 0x57
        MessageType.PpgDiagnosis -> 0x58
        MessageType.PpgStartCalibration -> 0x53
        MessageType.BatteryInfo -> 0x32
        MessageType.StartNibpCalibration -> 0x2A
        MessageType.NibpCalibrationParameters -> 0x2E
        MessageType.GetNibpCalibrationParameters -> 0x2D
        MessageType.SetNibpCalibrationPressure -> 0x2B
        MessageType.SetNibpCalibrationParameters -> 0x2C

        MessageType.GoToBootloader -> 0x89

        // Unsupported message types
        else -> 0xFF
    }.toByte()

    /**
     * One lead-off byte followed by the three 24-bit lead values, in the order readEcgSample reads
     * them back.
     */
    private fun writeEcgSample(sink: BufferedSink, sample: MonitorEcgSample) {
        sink.writeByte(sample.leadOff.toInt())
        sink.write24BitInt(sample.lead1)
        sink.write24BitInt(sample.lead2)
        sink.write24BitInt(sample.lead3)
    }

    private fun readEcgSample(source: BufferedSource): MonitorEcgSample {
        return MonitorEcgSample(
            source.readByte(),
            source.read24BitUInt(),
            source.read24BitUInt(),
            source.read24BitUInt(),
        )
    }

    /**
     * The layout follows the sample's own variant, while readPpgSample chooses by
     * supportsPpgSampleV2, so the variant passed in must match the flag on the reading side. V1
     * writes red and infraRed as 4-byte little-endian ints, a status byte, and the 7-byte state
     * only when state is non-null. V2 writes four 22-bit values and then the 5-byte packed state,
     * which carries the status.
     */
    private fun writePpgSample(sink: BufferedSink, sample: MonitorPpgSample) {
        when (sample) {
            is MonitorPpgSample.V1 -> {
                sink.writeIntLe(sample.red)
                sink.writeIntLe(sample.infraRed)
                sink.writeByte(sample.status.byte.toInt())
                if (sample.state != null) {
                    writePpgStateV1(sink, sample.state)
                }
            }

            is MonitorPpgSample.V2 -> {
                sink.write22BitInt(sample.red)
                sink.write22BitInt(sample.infraRed)
                sink.write22BitInt(sample.redLight)
                sink.write22BitInt(sample.infraRedLight)

                writePpgStateV2(sink, sample.state)
            }
        }
    }

    private fun readPpgSample(source: BufferedSource): MonitorPpgSample {
        if (supportsPpgSampleV2) {
            val red = source.read22BitInt()
            val ir = source.read22BitInt()
            val redLight = source.read22BitInt()
            val irLight = source.read22BitInt()

            val state = readPpgStateV2(source)

            return MonitorPpgSample.V2(
                red,
                ir,
                redLight,
                irLight,
                state,
            )
        } else {
            val red = source.readIntLe()
            val ir = source.readIntLe()
            val status = source.readByte()

            // The V1 state is optional and only present when the packet carries the extra 7 bytes
            val state = if (source.request(7)) {
                // okio request counts every byte still buffered and may pull more from the
                // underlying stream. For a missing state to read as null, the source must end at
                // this frame.
                readPpgStateV1(source)
            } else {
                null
            }

            return MonitorPpgSample.V1(
                PpgSampleStatus.fromByte(status),
                red,
                ir,
                state,
            )
        }
    }

    /**
     * Seven bytes, one per field, each keeping only its low 8 bits. No status is written, so
     * readPpgStateV1 fills it with PpgSampleStatus.NONE.
     */
    private fun writePpgStateV1(sink: BufferedSink, state: PpgState) {
        sink.writeByte(state.gainRed1)
        sink.writeByte(state.gainRed2)
        sink.writeByte(state.ledRed)
        sink.writeByte(state.gainIR1)
        sink.writeByte(state.gainIR2)
        sink.writeByte(state.ledIR)
        sink.writeByte(state.ambdac)
    }

    /**
     * Reads fields in the order writePpgStateV1 writes them. V1 carries no status, so NONE stands
     * in.
     */
    private fun readPpgStateV1(source: BufferedSource): PpgState {
        val gainRed1 = source.readByteAsInt()
        val gainRed2 = source.readByteAsInt()
        val ledRed = source.readByteAsInt()
        val gainIR1 = source.readByteAsInt()
        val gainIR2 = source.readByteAsInt()
        val ledIR = source.readByteAsInt()
        val ambdac = source.readByteAsInt()

        return PpgState(
            gainRed1,
            gainRed2,
            ledRed,
            gainIR1,
            gainIR2,
            ledIR,
            ambdac,
            PpgSampleStatus.NONE,
        )
    }

    /**
     * Packs the state into 5 bytes. Byte 0 holds gainRed1 in the high nibble and gainRed2 in the
     * low one. Byte 1 does the same for the IR gains. Then come ledRed and ledIR. The last byte
     * holds the status in the high nibble and ambdac in the low one. Example: gains 3 and 5 give
     * 0x35. A field wider than 4 bits keeps only its low 4 bits in its nibble.
     */
    private fun writePpgStateV2(sink: BufferedSink, state: PpgState) {
        val byte0 = assembleBitField(state.gainRed1.toByte(), state.gainRed2.toByte(), 0xF.toByte())

        val byte1 = assembleBitField(state.gainIR1.toByte(), state.gainIR2.toByte(), 0xF.toByte())

        val byte4 = assembleBitField(state.status.byte, state.ambdac.toByte(), 0xF.toByte())

        sink.writeByte(byte0)
        sink.writeByte(byte1)
        sink.writeByte(state.ledRed)
        sink.writeByte(state.ledIR)
        sink.writeByte(byte4)
    }

    private fun readPpgStateV2(source: BufferedSource): PpgState {
        val byte0 = source.readByteAsInt()
        val byte1 = source.readByteAsInt()
        val ledRed = source.readByteAsInt()
        val ledIR = source.readByteAsInt()
        val byte4 = source.readByteAsInt()

        // Splits each packed byte into nibbles, so every gain comes back as 0 to 15. Example: 0x35
        // gives gainRed1 3 and gainRed2 5.
        val gainRed1 = (byte0 and 0xF0) shr 4
        val gainRed2 = byte0 and 0x0F
        val gainIR1 = (byte1 and 0xF0) shr 4
        val gainIR2 = byte1 and 0x0F
        // The status sits in the high nibble of the last byte and ambdac in its low nibble,
        // matching writePpgStateV2.
        val statusRaw = ((byte4 and 0xF0) shr 4).toByte()
        val ambdac = byte4 and 0x0F

        return PpgState(
            gainRed1 = gainRed1,
            gainRed2 = gainRed2,
            ledRed = ledRed,
            gainIR1 = gainIR1,
            gainIR2 = gainIR2,
            ledIR = ledIR,
            ambdac = ambdac,
            status = PpgSampleStatus.fromByte(statusRaw),
        )
    }

    /**
     * Puts lo into the bits selected by mask_lo and hi into the bits above them. mask_hi is the
     * complement of mask_lo within one byte. The OR with 0x100 keeps the bit count at 8 when
     * mask_lo is 0xFF and mask_hi is 0.
     */
    private fun assembleBitField(hi_in: Byte, lo_in: Byte, mask_lo: Byte): Int {
        val hi = hi_in.toInt()
        val lo = lo_in.toInt()
        val mask_hi = mask_lo.toInt().inv().toByte()

        val index_offset = mask_hi.toInt().or(0x100)

        // bitIndex is the position of the lowest set bit of mask_hi. For mask_lo 0x0F, mask_hi is
        // 0xF0 and bitIndex is 4.
        val bitIndex = index_offset.countTrailingZeroBits()

        // CAREFUL with sign extension !

        val hi_shifted = hi.shl(bitIndex).and(mask_hi.toInt())

        // Example with mask_lo 0x0F: hi 3 shifted gives 0x30, and lo 5 masked gives 0x05.
        val lo_masked = lo.and(mask_lo.toInt())

        // mask_hi sign-extends to 0xFFFFFFF0, so when hi is wider than 4 bits the result keeps
        // bits above bit 7. Example: hi 0x13 gives 0x130. Callers pass the result to writeByte,
        // which drops those bits and sends 0x30.
        val result = hi_shifted.or(lo_masked)

        return result
    }

    private fun writePpgCalibrationParametersV1(
        sink: BufferedSink,
        params: PpgCalibrationParameters.V1,
    ) {
        // Bounds are clamped first: first-stage gains to 1..7, second-stage gains to 0..4, ambdac
        // to 0..10. Each max is raised to at least its min, so the coerceIn windows below are
        // never empty. Example: minGain1Red 0 and maxGain1Red 9 become 1 and 7.
        val minGain1Red = params.minGain1Red.coerceIn(1, 7)
        val maxGain1Red = params.maxGain1Red.coerceIn(minGain1Red, 7)
        val minGain2Red = params.minGain2Red.coerceIn(0, 4)
        val maxGain2Red = params.maxGain2Red.coerceIn(minGain2Red, 4)
        val minGain1Infrared = params.minGain1Infrared.coerceIn(1, 7)
        val maxGain1Infrared = params.maxGain1Infrared.coerceIn(minGain1Infrared, 7)
        val minGain2Infrared = params.minGain2Infrared.coerceIn(0, 4)
        val maxGain2Infrared = params.maxGain2Infrared.coerceIn(minGain2Infrared, 4)
        val minAmbdac = params.minAmbdac.coerceIn(0, 10)
        val maxAmbdac = params.maxAmbdac.coerceIn(minAmbdac, 10)

        // maxBright is used unclamped. A negative value makes coerceIn(0, maxBright) throw
        // IllegalArgumentException.
        val maxBright = params.maxBright

        // Write initialCalibrationState with clamped values
        with(params.initialCalibrationState) {
            // Each initial state field is clamped into the window just computed. Example: gainRed1
            // 0 with window 1..7 goes out as 1. The LED values are clamped into 0..maxBright.
            sink.writeByte(gainRed1.coerceIn(minGain1Red, maxGain1Red))
            sink.writeByte(gainRed2.coerceIn(minGain2Red, maxGain2Red))
            sink.writeByte(ledRed.coerceIn(0, maxBright))
            sink.writeByte(gainIR1.coerceIn(minGain1Infrared, maxGain1Infrared))
            sink.writeByte(gainIR2.coerceIn(minGain2Infrared, maxGain2Infrared))
            sink.writeByte(ledIR.coerceIn(0, maxBright))
            sink.writeByte(ambdac.coerceIn(minAmbdac, maxAmbdac))
        }

        // Eleven tuning bytes follow the 7 state bytes, written unchanged.
        sink.writeByte(params.saturationPositive)
        sink.writeByte(params.saturationNegative)
        sink.writeByte(params.operationRangePositive)
        sink.writeByte(params.operationRangeNegative)
        sink.writeByte(params.leadoffThresholdPositive)
        sink.writeByte(params.leadoffThresholdNegative)
        sink.writeByte(params.controlWindow)
        sink.writeByte(params.controlWindowActive)
        sink.writeByte(params.maxBright)
        sink.writeByte(params.minBright)
        sink.writeByte(params.stepBright)

        // The clamped bounds are written rather than the raw ones, so the bounds sent agree with
        // the initial state above. The whole payload is 7 + 11 + 10 = 28 bytes, in the order
        // readPpgCalibrationParametersV1 reads.
        sink.writeByte(minGain1Red)
        sink.writeByte(maxGain1Red)
        sink.writeByte(minGain2Red)
        sink.writeByte(maxGain2Red)
        sink.writeByte(minGain1Infrared)
        sink.writeByte(maxGain1Infrared)
        sink.writeByte(minGain2Infrared)
        sink.writeByte(maxGain2Infrared)
        sink.writeByte(minAmbdac)
        sink.writeByte(maxAmbdac)
    }

    /**
     * Reads fields in the order writePpgCalibrationParametersV1 writes them. Nothing is clamped on
     * read, so values come back exactly as received.
     */
    private fun readPpgCalibrationParametersV1(source: BufferedSource): PpgCalibrationParameters.V1 {
        val initialCalibrationState = readPpgStateV1(source)
        val saturationPositive = source.readByteAsInt()
        val saturationNegative = source.readByteAsInt()
        val operationRangePositive = source.readByteAsInt()
        val operationRangeNegative = source.readByteAsInt()
        val leadoffThresholdPositive = source.readByteAsInt()
        val leadoffThresholdNegative = source.readByteAsInt()
        val controlWindow = source.readByteAsInt()
        val controlWindowActive = source.readByteAsInt()
        val maxBright = source.readByteAsInt()
        val minBright = source.readByteAsInt()
        val stepBright = source.readByteAsInt()
        val minGain1Red = source.readByteAsInt()
        val maxGain1Red = source.readByteAsInt()
        val minGain2Red = source.readByteAsInt()
        val maxGain2Red = source.readByteAsInt()
        val minGain1Infrared = source.readByteAsInt()
        val maxGain1Infrared = source.readByteAsInt()
        val minGain2Infrared = source.readByteAsInt()
        val maxGain2Infrared = source.readByteAsInt()
        val minAmbdac = source.readByteAsInt()
        val maxAmbdac = source.readByteAsInt()

        return PpgCalibrationParameters.V1(
            initialCalibrationState = initialCalibrationState,
            saturationPositive,
            saturationNegative,
            operationRangePositive,
            operationRangeNegative,
            leadoffThresholdPositive,
            leadoffThresholdNegative,
            controlWindow,
            controlWindowActive,
            maxBright,
            minBright,
            stepBright,
            minGain1Red,
            maxGain1Red,
            minGain2Red,
            maxGain2Red,
            minGain1Infrared,
            maxGain1Infrared,
            minGain2Infrared,
            maxGain2Infrared,
            minAmbdac,
            maxAmbdac,
        )
    }

    /**
     * Layout: the lead-off state, then the initial state (5 packed bytes each), then the control
     * window byte, then each phase config in list order. No count is written; the reader infers
     * the number of configs from the bytes left.
     */
    private fun writePpgCalibrationParametersV2(
        sink: BufferedSink,
        params: PpgCalibrationParameters.V2,
    ) {
        writePpgStateV2(sink, params.leadOffEvaluationState)
        writePpgStateV2(sink, params.initialCalibrationState)

        sink.writeByte(params.controlWindow)
        for (config in params.controlPhaseConfigOrder) {
            writePpgControlPhaseConfig(sink, config)
        }
    }

    private fun readPpgCalibrationParametersV2(source: BufferedSource): PpgCalibrationParameters.V2 {
        val leadOffEvaluationState = readPpgStateV2(source)
        val initialCalibrationState = readPpgStateV2(source)
        val controlWindow = source.readByteAsInt()

        val controlPhaseConfigOrder = mutableListOf<PpgCalibrationParameters.ControlPhaseConfig>()

        // Each control phase config takes 28 bytes
        while (source.request(28)) {
            // Reads configs while at least 28 bytes remain. A trailing remainder shorter than that
            // stays unread, and no remaining bytes yields an empty list.
            val phaseConfig = readPpgControlPhaseConfig(source)
            controlPhaseConfigOrder += phaseConfig
        }

        return PpgCalibrationParameters.V2(
            leadOffEvaluationState,
            initialCalibrationState,
            controlWindow,
            controlPhaseConfigOrder,
        )
    }

    private fun writePpgControlPhaseConfig(
        sink: BufferedSink,
        config: PpgCalibrationParameters.ControlPhaseConfig,
    ) {
        // The phase goes out as its hwByte and is mapped back with ControlPhase.fromByte. Three
        // single bytes and eight 22-bit bounds follow.
        sink.writeByte(config.controlPhase.hwByte.toInt())
        sink.writeByte(config.minValue)
        sink.writeByte(config.maxValue)
        sink.writeByte(config.step)

        sink.write22BitInt(config.redMin)
        sink.write22BitInt(config.redMax)
        sink.write22BitInt(config.aRedMin)
        sink.write22BitInt(config.aRedMax)
        sink.write22BitInt(config.irMin)
        sink.write22BitInt(config.irMax)
        sink.write22BitInt(config.aIrMin)
        sink.write22BitInt(config.aIrMax)
    }

    private fun readPpgControlPhaseConfig(source: BufferedSource): PpgCalibrationParameters.ControlPhaseConfig {
        // Reads fields in the order writePpgControlPhaseConfig writes them.
        val controlPhase = source.readByte()
        val minValue = source.readByteAsInt()
        val maxValue = source.readByteAsInt()
        val step = source.readByteAsInt()

        val redMin = source.read22BitInt()
        val redMax = source.read22BitInt()
        val aRedMin = source.read22BitInt()
        val aRedMax = source.read22BitInt()
        val irMin = source.read22BitInt()
        val irMax = source.read22BitInt()
        val aIrMin = source.read22BitInt()
        val aIrMax = source.read22BitInt()

        return PpgCalibrationParameters.ControlPhaseConfig(
            PpgCalibrationParameters.ControlPhase.fromByte(controlPhase),
            minValue,
            maxValue,
            step,
            redMin,
            redMax,
            aRedMin,
            aRedMax,
            irMin,
            irMax,
            aIrMin,
            aIrMax,
        )
    }

    private fun serializeBatteryInfo(sink: BufferedSink, message: BatteryInfoMessage) {
        when (val info = message.info) {
            is BatteryInfo.Normal -> {
                sink.writeShortLe(info.durationInMinutes)
                sink.writeShortLe(info.charge)
            }

            BatteryInfo.Unknown -> return
        }
    }

    /**
     * Reads two little-endian 16-bit values, duration then charge. toUShort().toInt() gives 0 to
     * 65535, so bytes FF FF read as 65535 rather than -1. Any exception, such as EOFException on a
     * payload shorter than 4 bytes, is logged and becomes BatteryInfo.Unknown. Bytes already read
     * stay consumed.
     */
    private fun deserializeBatteryInfo(source: BufferedSource): BatteryInfoMessage {
        val info = try {
            BatteryInfo.Normal(
                source.readShortLe().toUShort().toInt(),
                source.readShortLe().toUShort().toInt(),
            )
        } catch (ex: Exception) {
            logger.w { "Failed to deserialize battery info: ${ex.message}" }
            BatteryInfo.Unknown
        }

        return BatteryInfoMessage(info)
    }
}
