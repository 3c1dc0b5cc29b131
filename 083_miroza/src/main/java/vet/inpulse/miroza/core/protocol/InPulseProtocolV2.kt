/*
 * Encodes and decodes device messages as a command byte followed by a payload, in both directions
 * between app and device. serialize looks up the command byte, writes it, then dispatches on the
 * message class to a per-type writer. deserialize reads the byte, maps it back to a MessageType
 * and reads the matching payload; a ProtocolParseException becomes a failed Result. Each writer
 * has a reader that consumes exactly the bytes it produced, in the same order, so a layout change
 * must be made on both sides at once.
 */
package vet.inpulse.miroza.core.protocol

import okio.Buffer
import okio.BufferedSink
import okio.BufferedSource
import okio.utf8Size
import vet.inpulse.miroza.core.device.data.AccessPoint
import vet.inpulse.miroza.core.device.data.BatteryInfo
import vet.inpulse.miroza.core.device.data.ButtonPress
import vet.inpulse.miroza.core.device.data.Ipv4Info
import vet.inpulse.miroza.core.device.data.NibpEvent
import vet.inpulse.miroza.core.device.data.NibpStatus
import vet.inpulse.miroza.core.device.data.PersistenceKey
import vet.inpulse.miroza.core.device.data.PersistenceType
import vet.inpulse.miroza.core.device.data.PpgCalibrationParameters
import vet.inpulse.miroza.core.device.data.WifiAuth
import vet.inpulse.miroza.core.device.data.WifiAuthMode
import vet.inpulse.miroza.core.device.data.WifiConfiguration
import vet.inpulse.miroza.core.device.data.WifiConnectionInfo
import vet.inpulse.miroza.core.device.data.WifiDisconnectReason
import vet.inpulse.miroza.core.device.data.WifiEvent
import vet.inpulse.miroza.core.device.data.WifiStatus
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.core.network.Inet4AddressBuilder
import vet.inpulse.miroza.core.network.Inet6AddressBuilder
import vet.inpulse.miroza.core.protocol.capno.RespironicsProtocol
import vet.inpulse.miroza.core.protocol.message.Ack
import vet.inpulse.miroza.core.protocol.message.BatteryInfoMessage
import vet.inpulse.miroza.core.protocol.message.ButtonPressMessage
import vet.inpulse.miroza.core.protocol.message.CapnoData
import vet.inpulse.miroza.core.protocol.message.DeviceStreamModule
import vet.inpulse.miroza.core.protocol.message.Disconnect
import vet.inpulse.miroza.core.protocol.message.EcgDataMessage
import vet.inpulse.miroza.core.protocol.message.EcgGain
import vet.inpulse.miroza.core.protocol.message.EcgGetPadsStatus
import vet.inpulse.miroza.core.protocol.message.EcgModuleSample
import vet.inpulse.miroza.core.protocol.message.EcgPadsControl
import vet.inpulse.miroza.core.protocol.message.EcgPadsStatus
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate
import vet.inpulse.miroza.core.protocol.message.FriendlyName
import vet.inpulse.miroza.core.protocol.message.GetBatteryInfo
import vet.inpulse.miroza.core.protocol.message.GetFriendlyName
import vet.inpulse.miroza.core.protocol.message.GetInfo
import vet.inpulse.miroza.core.protocol.message.GetMac
import vet.inpulse.miroza.core.protocol.message.GetNibpCalibrationParameters
import vet.inpulse.miroza.core.protocol.message.GetSerialNumber
import vet.inpulse.miroza.core.protocol.message.GoToBootloader
import vet.inpulse.miroza.core.protocol.message.Message
import vet.inpulse.miroza.core.protocol.message.MessageType
import vet.inpulse.miroza.core.protocol.message.ModuleConfig
import vet.inpulse.miroza.core.protocol.message.ModulePacket
import vet.inpulse.miroza.core.protocol.message.MyInfo
import vet.inpulse.miroza.core.protocol.message.MyMac
import vet.inpulse.miroza.core.protocol.message.Nack
import vet.inpulse.miroza.core.protocol.message.NibpCalibrationParameters
import vet.inpulse.miroza.core.protocol.message.NibpDataMessage
import vet.inpulse.miroza.core.protocol.message.NibpEventMessage
import vet.inpulse.miroza.core.protocol.message.NibpModuleSample
import vet.inpulse.miroza.core.protocol.message.NibpProcedureCanceledByDevice
import vet.inpulse.miroza.core.protocol.message.NibpProcedurePeakFound
import vet.inpulse.miroza.core.protocol.message.NibpProcedureStartedByDevice
import vet.inpulse.miroza.core.protocol.message.OptionalData
import vet.inpulse.miroza.core.protocol.message.OptionalDataType
import vet.inpulse.miroza.core.protocol.message.OtaAbort
import vet.inpulse.miroza.core.protocol.message.OtaAckChunk
import vet.inpulse.miroza.core.protocol.message.OtaChunk
import vet.inpulse.miroza.core.protocol.message.OtaCommit
import vet.inpulse.miroza.core.protocol.message.OtaStart
import vet.inpulse.miroza.core.protocol.message.PersistenceGetKeys
import vet.inpulse.miroza.core.protocol.message.PersistenceGetValue
import vet.inpulse.miroza.core.protocol.message.PersistenceKeys
import vet.inpulse.miroza.core.protocol.message.PersistenceSetValue
import vet.inpulse.miroza.core.protocol.message.PersistenceValue
import vet.inpulse.miroza.core.protocol.message.Ping
import vet.inpulse.miroza.core.protocol.message.Pong
import vet.inpulse.miroza.core.protocol.message.PpgDataMessage
import vet.inpulse.miroza.core.protocol.message.PpgDiagnosisMessage
import vet.inpulse.miroza.core.protocol.message.PpgGetDiagnosis
import vet.inpulse.miroza.core.protocol.message.PpgGetParameters
import vet.inpulse.miroza.core.protocol.message.PpgModuleSample
import vet.inpulse.miroza.core.protocol.message.PpgParameters
import vet.inpulse.miroza.core.protocol.message.PpgSamplingRate
import vet.inpulse.miroza.core.protocol.message.PpgSetParameters
import vet.inpulse.miroza.core.protocol.message.PpgStartCalibration
import vet.inpulse.miroza.core.protocol.message.RgbLedExecuteCmd
import vet.inpulse.miroza.core.protocol.message.SerialNumber
import vet.inpulse.miroza.core.protocol.message.SetChannelsOn
import vet.inpulse.miroza.core.protocol.message.SetEcgGain
import vet.inpulse.miroza.core.protocol.message.SetFriendlyName
import vet.inpulse.miroza.core.protocol.message.SetMac
import vet.inpulse.miroza.core.protocol.message.SetNibpCalibrationParameters
import vet.inpulse.miroza.core.protocol.message.SetNibpCalibrationPressure
import vet.inpulse.miroza.core.protocol.message.SetSerialNumber
import vet.inpulse.miroza.core.protocol.message.StartAcquisition
import vet.inpulse.miroza.core.protocol.message.StartNibp
import vet.inpulse.miroza.core.protocol.message.StartNibpCalibration
import vet.inpulse.miroza.core.protocol.message.StopAcquisition
import vet.inpulse.miroza.core.protocol.message.StopAll
import vet.inpulse.miroza.core.protocol.message.StopNibp
import vet.inpulse.miroza.core.protocol.message.TempDataMessage
import vet.inpulse.miroza.core.protocol.message.TempModuleSample
import vet.inpulse.miroza.core.protocol.message.TempSamplingRate
import vet.inpulse.miroza.core.protocol.message.Timestamp
import vet.inpulse.miroza.core.protocol.message.WifiConfigurationMessage
import vet.inpulse.miroza.core.protocol.message.WifiConnect
import vet.inpulse.miroza.core.protocol.message.WifiDisconnect
import vet.inpulse.miroza.core.protocol.message.WifiEventMessage
import vet.inpulse.miroza.core.protocol.message.WifiGetConfiguration
import vet.inpulse.miroza.core.protocol.message.WifiGetStatus
import vet.inpulse.miroza.core.protocol.message.WifiStartScan
import vet.inpulse.miroza.core.protocol.message.WifiStatusMessage
import vet.inpulse.miroza.core.protocol.message.WifiStopScan
import vet.inpulse.miroza.core.protocol.nibp.NibpMessageSerializer
import vet.inpulse.miroza.core.protocol.payloadSerializer.impl.MyInfoSerializer
import vet.inpulse.miroza.core.protocol.ppg.PpgCommonSerializer
import vet.inpulse.miroza.core.util.RgbColor
import vet.inpulse.miroza.core.util.RgbEffect
import vet.inpulse.miroza.core.util.RgbLedCmd
import vet.inpulse.miroza.core.util.RgbTransition
import vet.inpulse.miroza.core.util.read22BitInt
import vet.inpulse.miroza.core.util.read24BitInt
import vet.inpulse.miroza.core.util.readByteAsInt
import vet.inpulse.miroza.core.util.write22BitInt
import vet.inpulse.miroza.core.util.write24BitInt

/**
 * Protocol of the second generation of devices (InCardio V3, InMonitor 2.0, BpScan V2 and S V1,
 * Agile V2, Holter V1).
 *
 * Each frame payload is one command byte (see [mapMessageTypeToByte]) followed by the message
 * payload. Multi-byte numbers are little-endian unless noted. The GET_INFO / MY_INFO, ACK / NACK
 * and MAC bytes are the ones every device answers, so a device found through
 * [UnknownDeviceProtocol] keeps talking the same way once it is built with this protocol.
 *
 * Sample streams (ECG, PPG, temperature, NIBP) travel as module packets:
 * `[int32 id of first sample][uint8 sample count][uint8 optional data count]`, each optional data as
 * `[type id][size][payload]`, then the samples. The same payload is what the recorded exam files
 * hold for each message, so [deserializeEcgData] and its siblings read both.
 */
class InPulseProtocolV2 : Protocol() {

    /**
     * The command byte goes first so the receiver can pick the right payload reader. Each branch
     * below must stay in step with the matching branch of deserialize.
     */
    override fun serialize(message: Message, sink: BufferedSink) {
        val cmdByte = byteForType(message.type)
        // 255 is the sentinel of types without a command byte; nothing is written for them.
        if (cmdByte == 255) {
            throwUnsupportedMessageSerialization(message, TAG)
        }
        sink.writeByte(cmdByte)

        // Dispatch is on the runtime class, not on message.type. A message that has a command byte
        // but no branch reaches else and throws, and by then its command byte is already in the
        // sink.
        when (message) {
            is Ack -> sink.writeByte(byteForType(message.ackedMessage))
            is Nack -> sink.writeByte(byteForType(message.nackedMessage))
            is MyInfo -> MyInfoSerializer.serializePayload(sink, message)
            is MyMac -> sink.writeUtf8(message.macAddress.macAddress)
            is SetMac -> sink.writeUtf8(message.macAddress.macAddress)
            is BatteryInfoMessage -> serializeBatteryInfoV2(sink, message.info)
            is StartAcquisition -> {
                // A count byte, then one config each. writeByte keeps only the low 8 bits, so at
                // most 255 configs can be counted.
                sink.writeByte(message.moduleConfigs.size)
                message.moduleConfigs.forEach { writeModuleConfig(sink, it) }
            }
            is StopAcquisition -> {
                sink.writeByte(message.modules.size)
                // Each module is sent as its one-byte type id, the same id the deserialize branch
                // looks up with fromTypeOrNull.
                message.modules.forEach { sink.writeByte(it.type.toInt()) }
            }
            is EcgDataMessage -> serializeEcgData(sink, message.data)
            is PpgDataMessage -> serializePpgData(sink, message.data)
            is TempDataMessage -> serializeTempData(sink, message.data)
            is NibpDataMessage -> serializeNibpData(sink, message.data)
            is CapnoData -> {
                // A packet count, then each Respironics packet prefixed by its length byte. One
                // scratch array of the largest packet size is reused for every packet, and only
                // its first size bytes are written.
                sink.writeByte(message.data.size)
                val packetBytes = ByteArray(RESPIRONICS_MAX_PACKET_SIZE)
                for (packet in message.data) {
                    val size = RespironicsProtocol.serializePacket(packet, packetBytes)
                    // A size of zero or less means the packet could not be encoded, and the whole
                    // message fails.
                    if (size <= 0) throwUnsupportedMessageSerialization(message, TAG)
                    sink.writeByte(size)
                    sink.write(packetBytes, 0, size)
                }
            }
            is SetEcgGain -> sink.writeByte(message.ecgGain.byteValue.toInt())
            is SetChannelsOn -> sink.writeByte(message.mask.toInt())
            is EcgPadsControl -> sink.writeByte(if (message.padIsOn) 1 else 0)
            is EcgPadsStatus -> sink.writeByte(if (message.padIsOn) 1 else 0)
            is StartNibp -> NibpMessageSerializer.writeStartNibp(sink, message)
            is NibpCalibrationParameters ->
                NibpMessageSerializer.writeNibpCalibrationParameters(sink, message.calibrationGain)
            is SetNibpCalibrationParameters ->
                NibpMessageSerializer.writeSetNibpCalibrationParameters(sink, message.calibrationGain)
            is SetNibpCalibrationPressure ->
                NibpMessageSerializer.writeSetNibpCalibrationPressure(sink, message.pressure)
            is NibpEventMessage -> sink.writeByte(message.event.eventByte.toInt())
            is PpgSetParameters -> PpgCommonSerializer.writePpgStateV2(sink, message.params)
            is PpgParameters -> PpgCommonSerializer.writePpgStateV2(sink, message.params)
            is PpgStartCalibration -> {
                // Only the second version of the calibration parameters exists on these devices.
                val params = message.params as? PpgCalibrationParameters.V2
                    ?: throwUnsupportedMessageSerialization(message, TAG)
                PpgCommonSerializer.writePpgCalibrationParametersV2(sink, params)
            }
            is PpgDiagnosisMessage -> PpgCommonSerializer.writePpgDiagnosis(sink, message.diagnosis)
            is ButtonPressMessage -> sink.writeByte(message.buttonPress.raw)
            is SerialNumber -> writeShortString(sink, message.serialNumber)
            is SetSerialNumber -> writeShortString(sink, message.serialNumber)
            is FriendlyName -> writeShortString(sink, message.friendlyName)
            is SetFriendlyName -> writeShortString(sink, message.friendlyName)
            is PersistenceKeys -> {
                // A key count byte, then each key as a short string followed by its type byte.
                sink.writeByte(message.keys.size)
                message.keys.forEach { writePersistenceKey(sink, it) }
            }
            is PersistenceGetValue -> writePersistenceKey(sink, message.key)
            is PersistenceSetValue -> writePersistenceValue(sink, message.value)
            is PersistenceValue -> writePersistenceValue(sink, message.value)
            is OtaStart -> {
                // The version and total size are written as little-endian int32, then the parallel
                // flag as one byte: 9 bytes of payload.
                sink.writeIntLe(message.newVersionNumber)
                sink.writeIntLe(message.totalSize)
                sink.writeByte(if (message.parallel) 1 else 0)
            }
            is OtaChunk -> {
                // The sequence number and offset take 4 bytes each and the length 2, so the header
                // is 10 bytes. Exactly length bytes of data follow, so length must not exceed
                // data.size.
                sink.writeIntLe(message.sequenceNumber)
                sink.writeIntLe(message.offset)
                sink.writeShortLe(message.length)
                sink.write(message.data, 0, message.length)
            }
            is OtaAckChunk -> {
                // The ack repeats the chunk's sequence number, followed by a success byte of 1 or
                // 0.
                sink.writeIntLe(message.sequenceNumber)
                sink.writeByte(if (message.success) 1 else 0)
            }
            is WifiEventMessage -> serializeWifiEvent(message.event, sink)
            is WifiConnect -> {
                // The SSID and mode byte always come first. A password short string follows only
                // for pre-shared-key modes; open and enterprise end after the mode byte.
                writeShortString(sink, message.connection.ssid)
                sink.writeByte(message.connection.wifiAuth.mode.byte)
                when (val auth = message.connection.wifiAuth) {
                    is WifiAuth.PreSharedKey -> writeShortString(sink, auth.password)
                    WifiAuth.Open, WifiAuth.Wpa2Enterprise -> Unit
                }
            }
            is WifiStatusMessage -> serializeWifiStatus(message.status, sink)
            is WifiConfigurationMessage -> serializeWifiConfiguration(message.configuration, sink)
            is RgbLedExecuteCmd -> {
                // A command count byte, then 11 bytes per command as laid out by writeRgbLedCmd.
                sink.writeByte(message.commands.size)
                message.commands.forEach { writeRgbLedCmd(sink, it) }
            }
            // Messages without payload
            Ping, Pong, Disconnect, GetInfo, GetMac, GetBatteryInfo, StopAll, StopNibp,
            StartNibpCalibration, GetNibpCalibrationParameters, NibpProcedureStartedByDevice,
            NibpProcedureCanceledByDevice, NibpProcedurePeakFound, EcgGetPadsStatus,
            PpgGetParameters, PpgGetDiagnosis, GetSerialNumber, GetFriendlyName,
            PersistenceGetKeys, OtaAbort, OtaCommit, GoToBootloader, WifiStartScan, WifiStopScan,
            WifiGetStatus, WifiDisconnect, WifiGetConfiguration,
            -> Unit
            else -> throwUnsupportedMessageSerialization(message, TAG)
        }
    }

    /**
     * Only ProtocolParseException is caught and returned as a failure. Other exceptions from the
     * source, such as okio's EOFException on a payload cut short, propagate to the caller.
     */
    override fun deserialize(source: BufferedSource): Result<Message> {
        // The command byte is read outside the try, so an empty source throws instead of returning
        // a failed Result.
        val cmdByte = source.readByte()
        val message: Message = try {
            when (typeForByte(cmdByte)) {
                // Ack and Nack carry the acknowledged command byte, which is mapped back to its
                // type here.
                MessageType.Ack -> Ack(typeForByte(source.readByte()))
                MessageType.Nack -> Nack(typeForByte(source.readByte()))
                MessageType.Ping -> Ping
                MessageType.Pong -> Pong
                MessageType.Disconnect -> Disconnect
                MessageType.GetInfo -> GetInfo
                MessageType.MyInfo -> MyInfoSerializer.deserializePayload(source)
                MessageType.GetMac -> GetMac
                MessageType.MyMac -> MyMac(readMacAddressString(source))
                MessageType.SetMac -> SetMac(readMacAddressString(source))
                MessageType.GetBatteryInfo -> GetBatteryInfo
                // getOrThrow rethrows the helper's failure: a ProtocolParseException becomes this
                // call's failed Result, and any other exception escapes.
                MessageType.BatteryInfo -> deserializeBatteryInfoV2(source).getOrThrow()
                MessageType.StartAcquisition -> {
                    // The count byte is read unsigned, so it gives 0..255 configs; a failing
                    // config aborts the whole list.
                    val count = source.readByteAsInt()
                    StartAcquisition(List(count) { readModuleConfig(source) })
                }
                MessageType.StopAcquisition -> {
                    val count = source.readByteAsInt()
                    StopAcquisition(List(count) {
                        // A single unknown module id aborts the whole message rather than being
                        // dropped from the list.
                        val type = source.readByte()
                        DeviceStreamModule.fromTypeOrNull(type)
                            ?: throw ProtocolParseException("$TAG: unknown stream module $type.")
                    })
                }
                MessageType.StopAll -> StopAll
                MessageType.EcgData -> EcgDataMessage(deserializeEcgData(source))
                MessageType.PpgData -> PpgDataMessage(deserializePpgData(source))
                MessageType.TempData -> TempDataMessage(deserializeTempData(source))
                MessageType.NibpData -> NibpDataMessage(deserializeNibpData(source))
                MessageType.CapnoData -> {
                    val count = source.readByteAsInt()
                    CapnoData(List(count) {
                        // Each packet is read by its length byte and passed whole to the
                        // Respironics decoder. A null result fails the message.
                        val size = source.readByteAsInt().toLong()
                        val packetBytes = source.readByteArray(size)
                        RespironicsProtocol.deserializeMessage(packetBytes)
                            ?: throw ProtocolParseException("$TAG: invalid capnography packet.")
                    })
                }
                MessageType.SetEcgGain -> SetEcgGain(EcgGain.fromByte(source.readByte()))
                MessageType.SetChannelsOn -> SetChannelsOn(source.readByte())
                // Any non-zero byte means on; serialize only ever writes 1 or 0.
                MessageType.EcgPadsControl -> EcgPadsControl(source.readByte().toInt() != 0)
                MessageType.EcgGetPadsStatus -> EcgGetPadsStatus
                MessageType.EcgPadsStatus -> EcgPadsStatus(source.readByte().toInt() != 0)
                MessageType.StartNibpProcedure -> NibpMessageSerializer.readStartNibp(source).getOrThrow()
                MessageType.StopNibp -> StopNibp
                MessageType.StartNibpCalibration -> StartNibpCalibration
                MessageType.GetNibpCalibrationParameters -> GetNibpCalibrationParameters
                MessageType.NibpCalibrationParameters ->
                    NibpMessageSerializer.readNibpCalibrationParameters(source).getOrThrow()
                MessageType.SetNibpCalibrationParameters ->
                    NibpMessageSerializer.readSetNibpCalibrationParameters(source).getOrThrow()
                MessageType.SetNibpCalibrationPressure ->
                    NibpMessageSerializer.readSetNibpCalibrationPressure(source).getOrThrow()
                MessageType.NibpEvent -> NibpEventMessage(NibpEvent.withValue(source.readByte()))
                MessageType.NibpProcedureStartedByDevice -> NibpProcedureStartedByDevice
                MessageType.NibpProcedureCanceledByDevice -> NibpProcedureCanceledByDevice
                MessageType.NibpProcedurePeakFound -> NibpProcedurePeakFound
                MessageType.PpgGetParameters -> PpgGetParameters
                MessageType.PpgSetParameters -> PpgSetParameters(PpgCommonSerializer.readPpgStateV2(source))
                MessageType.PpgParameters -> PpgParameters(PpgCommonSerializer.readPpgStateV2(source))
                MessageType.PpgStartCalibration ->
                    PpgStartCalibration(PpgCommonSerializer.readPpgCalibrationParametersV2(source))
                MessageType.PpgGetDiagnosis -> PpgGetDiagnosis
                MessageType.PpgDiagnosis -> PpgDiagnosisMessage(PpgCommonSerializer.readPpgDiagnosis(source))
                MessageType.ButtonEvent -> ButtonPressMessage(ButtonPress(source.readByteAsInt()))
                MessageType.GetSerialNumber -> GetSerialNumber
                MessageType.SetSerialNumber -> SetSerialNumber(readShortString(source))
                MessageType.SerialNumber -> SerialNumber(readShortString(source))
                MessageType.GetFriendlyName -> GetFriendlyName
                MessageType.SetFriendlyName -> SetFriendlyName(readShortString(source))
                MessageType.FriendlyName -> FriendlyName(readShortString(source))
                MessageType.PersistenceGetKeys -> PersistenceGetKeys
                MessageType.PersistenceKeys -> {
                    val count = source.readByteAsInt()
                    PersistenceKeys(List(count) { readPersistenceKey(source) })
                }
                MessageType.PersistenceGetValue -> PersistenceGetValue(readPersistenceKey(source))
                MessageType.PersistenceSetValue -> PersistenceSetValue(readPersistenceValue(source))
                MessageType.PersistenceValue -> PersistenceValue(readPersistenceValue(source))
                // Named arguments are evaluated in source order, which here is the wire order:
                // version, total size, flag.
                MessageType.OtaStart -> OtaStart(
                    newVersionNumber = source.readIntLe(),
                    totalSize = source.readIntLe(),
                    parallel = source.readByte().toInt() != 0,
                )
                MessageType.OtaChunk -> {
                    val sequenceNumber = source.readIntLe()
                    val offset = source.readIntLe()
                    // The length is unsigned 16-bit, so a raw 0xFFFF reads as 65535, not -1.
                    val length = source.readShortLe().toInt() and 0xFFFF
                    // The data is read after the three header fields, in the same order the writer
                    // used.
                    OtaChunk(sequenceNumber, source.readByteArray(length.toLong()), offset, length)
                }
                MessageType.OtaAckChunk -> OtaAckChunk(source.readIntLe(), source.readByte().toInt() != 0)
                MessageType.OtaAbort -> OtaAbort
                MessageType.OtaCommit -> OtaCommit
                MessageType.GoToBootloader -> GoToBootloader
                MessageType.WifiEvent -> WifiEventMessage(deserializeWifiEvent(source))
                MessageType.WifiConnect -> {
                    val ssid = readShortString(source)
                    // Any mode other than open or enterprise is treated as a pre-shared key, so it
                    // must be followed by a password short string.
                    val mode = WifiAuthMode.fromByte(source.readByteAsInt())
                    val auth = when (mode) {
                        WifiAuthMode.Open -> WifiAuth.Open
                        WifiAuthMode.Wpa2Enterprise -> WifiAuth.Wpa2Enterprise
                        else -> WifiAuth.PreSharedKey(mode, readShortString(source))
                    }
                    WifiConnect(WifiConnectionInfo(ssid, auth))
                }
                MessageType.WifiStartScan -> WifiStartScan
                MessageType.WifiStopScan -> WifiStopScan
                MessageType.WifiGetStatus -> WifiGetStatus
                MessageType.WifiStatus -> WifiStatusMessage(deserializeWifiStatus(source))
                MessageType.WifiDisconnect -> WifiDisconnect
                MessageType.WifiGetConfiguration -> WifiGetConfiguration
                MessageType.WifiConfiguration -> WifiConfigurationMessage(deserializeWifiConfiguration(source))
                MessageType.RgbLedExecuteCmd -> {
                    val count = source.readByteAsInt()
                    RgbLedExecuteCmd(List(count) { readRgbLedCmd(source) })
                }
                else -> return Result.failure(getUnsupportedMessageParsing(cmdByte, TAG))
            }
        } catch (e: ProtocolParseException) {
            return Result.failure(e)
        }
        return Result.success(message)
    }

    /**
     * Command byte of each type this protocol handles, and null for any other type. Bytes from
     * 0x80 up need toByte() because Kotlin bytes are signed: 0x80.toByte() is -128, with the same
     * bit pattern on the wire.
     */
    override fun mapMessageTypeToByte(type: MessageType): Byte? = when (type) {
        MessageType.Ack -> 0x00
        MessageType.Nack -> 0x01
        MessageType.Ping -> 0x04
        MessageType.Pong -> 0x05
        MessageType.Disconnect -> 0x14
        MessageType.GetInfo -> 0x15
        MessageType.MyInfo -> 0x16
        MessageType.StartNibpProcedure -> 0x21
        MessageType.StartAcquisition -> 0x23
        MessageType.StopAcquisition -> 0x24
        MessageType.StopNibp -> 0x25
        MessageType.NibpProcedureCanceledByDevice -> 0x26
        MessageType.StopAll -> 0x27
        MessageType.NibpProcedureStartedByDevice -> 0x28
        MessageType.NibpProcedurePeakFound -> 0x29
        MessageType.StartNibpCalibration -> 0x2A
        MessageType.SetNibpCalibrationPressure -> 0x2B
        MessageType.SetNibpCalibrationParameters -> 0x2C
        MessageType.GetNibpCalibrationParameters -> 0x2D
        MessageType.NibpCalibrationParameters -> 0x2E
        MessageType.NibpEvent -> 0x2F
        MessageType.GetMac -> 0x30
        MessageType.MyMac -> 0x31
        MessageType.BatteryInfo -> 0x32
        MessageType.GetBatteryInfo -> 0x34
        MessageType.SetMac -> 0x3F
        MessageType.EcgData -> 0x40
        MessageType.NibpData -> 0x41
        MessageType.TempData -> 0x42
        MessageType.PpgData -> 0x43
        MessageType.CapnoData -> 0x44
        MessageType.PpgGetParameters -> 0x50
        MessageType.PpgSetParameters -> 0x51
        MessageType.PpgParameters -> 0x52
        MessageType.PpgStartCalibration -> 0x53
        MessageType.PpgGetDiagnosis -> 0x57
        MessageType.PpgDiagnosis -> 0x58
        MessageType.SetEcgGain -> 0x60
        MessageType.SetChannelsOn -> 0x61
        MessageType.EcgPadsControl -> 0x62
        MessageType.EcgGetPadsStatus -> 0x63
        MessageType.EcgPadsStatus -> 0x64
        MessageType.ButtonEvent -> 0x68
        MessageType.GetSerialNumber -> 0x70
        MessageType.SetSerialNumber -> 0x71
        MessageType.SerialNumber -> 0x72
        MessageType.GetFriendlyName -> 0x73
        MessageType.SetFriendlyName -> 0x74
        MessageType.FriendlyName -> 0x75
        MessageType.PersistenceGetKeys -> 0x78
        MessageType.PersistenceKeys -> 0x79
        MessageType.PersistenceGetValue -> 0x7A
        MessageType.PersistenceSetValue -> 0x7B
        MessageType.PersistenceValue -> 0x7C
        MessageType.OtaStart -> 0x80.toByte()
        MessageType.OtaChunk -> 0x81.toByte()
        MessageType.OtaAbort -> 0x82.toByte()
        MessageType.OtaCommit -> 0x83.toByte()
        MessageType.OtaAckChunk -> 0x84.toByte()
        MessageType.GoToBootloader -> 0x89.toByte()
        MessageType.WifiEvent -> 0x90.toByte()
        MessageType.WifiConnect -> 0x91.toByte()
        MessageType.WifiStartScan -> 0x92.toByte()
        MessageType.WifiStopScan -> 0x93.toByte()
        MessageType.WifiGetStatus -> 0x94.toByte()
        MessageType.WifiStatus -> 0x95.toByte()
        MessageType.WifiDisconnect -> 0x96.toByte()
        MessageType.WifiGetConfiguration -> 0x97.toByte()
        MessageType.WifiConfiguration -> 0x98.toByte()
        MessageType.RgbLedExecuteCmd -> 0xA0.toByte()
        else -> null
    }

    /**
     * The type id and payload size come first, then the per-module fields. The size byte lets
     * readModuleConfig skip a module type it does not know.
     */
    private fun writeModuleConfig(sink: BufferedSink, config: ModuleConfig) {
        sink.writeByte(config.type.toInt())
        sink.writeByte(config.size.toInt())
        when (config) {
            is ModuleConfig.Ecg -> {
                // An ECG config carries two payload bytes, sampling rate then gain; PPG and
                // temperature carry one each.
                sink.writeByte(config.samplingRate.protocolByte.toInt())
                sink.writeByte(config.gain.byteValue.toInt())
            }
            is ModuleConfig.Ppg -> sink.writeByte(config.samplingRate.protocolByte.toInt())
            is ModuleConfig.Temperature -> sink.writeByte(config.samplingRate.value.toInt())
        }
    }

    private fun readModuleConfig(source: BufferedSource): ModuleConfig {
        val type = source.readByte()
        // For known modules the fields are read by type and this size is not checked against them.
        // It is only used to skip an unknown module.
        val size = source.readByteAsInt().toLong()
        return when (DeviceStreamModule.fromTypeOrNull(type)) {
            DeviceStreamModule.ECG -> ModuleConfig.Ecg(
                EcgSamplingRate.fromByte(source.readByte()),
                EcgGain.fromByte(source.readByte()),
            )
            DeviceStreamModule.PPG -> ModuleConfig.Ppg(PpgSamplingRate.fromByte(source.readByte()))
            DeviceStreamModule.TEMPERATURE -> ModuleConfig.Temperature(TempSamplingRate.fromByte(source.readByte()))
            null -> {
                // The unknown module's bytes are consumed before throwing, but the throw still
                // fails the whole message.
                source.skip(size)
                throw ProtocolParseException("$TAG: unknown module configuration type $type.")
            }
        }
    }

    /**
     * The prefix is the UTF-8 byte count, not the character count: "é" is 1 char but 2 bytes.
     * Above 255 bytes the length byte would wrap.
     */
    private fun writeShortString(sink: BufferedSink, value: String) {
        sink.writeByte(value.utf8Size().toInt())
        sink.writeUtf8(value)
    }

    /**
     * Reads a length byte (0..255), then that many bytes of UTF-8 text.
     */
    private fun readShortString(source: BufferedSource): String =
        source.readUtf8(source.readByteAsInt().toLong())

    private fun writePersistenceKey(sink: BufferedSink, key: PersistenceKey) {
        writeShortString(sink, key.key)
        // The type goes out as its enum ordinal, so reordering PersistenceType changes the wire
        // format.
        sink.writeByte(key.type.ordinal)
    }

    private fun readPersistenceKey(source: BufferedSource): PersistenceKey {
        val key = readShortString(source)
        // An ordinal past the known entries maps to Unknown instead of throwing, so a key list
        // with new types still parses.
        val type = PersistenceType.entries.getOrElse(source.readByteAsInt()) { PersistenceType.Unknown }
        return PersistenceKey(key, type)
    }

    private fun writePersistenceValue(
        sink: BufferedSink,
        value: vet.inpulse.miroza.core.device.data.PersistenceValue,
    ) {
        // The key and its type come first. An int32 follows for integers, or an unsigned int16
        // byte length plus UTF-8 text for strings.
        writePersistenceKey(sink, value.key)
        when (value) {
            is vet.inpulse.miroza.core.device.data.PersistenceValue.PersistenceInt -> sink.writeIntLe(value.value)
            is vet.inpulse.miroza.core.device.data.PersistenceValue.PersistenceString -> {
                sink.writeShortLe(value.string.utf8Size().toInt())
                sink.writeUtf8(value.string)
            }
        }
    }

    private fun readPersistenceValue(source: BufferedSource): vet.inpulse.miroza.core.device.data.PersistenceValue {
        val key = readPersistenceKey(source)
        // The key's type decides the value layout. Unknown has no layout to read, so the message
        // fails.
        return when (key.type) {
            PersistenceType.Integer ->
                vet.inpulse.miroza.core.device.data.PersistenceValue.PersistenceInt(key, source.readIntLe())
            PersistenceType.String -> {
                // The length is unsigned 16-bit, which allows strings of up to 65535 bytes.
                val length = source.readShortLe().toInt() and 0xFFFF
                vet.inpulse.miroza.core.device.data.PersistenceValue.PersistenceString(key, source.readUtf8(length.toLong()))
            }
            PersistenceType.Unknown -> throw ProtocolParseException("$TAG: value of unknown type for key ${key.key}.")
        }
    }

    /**
     * Each command takes 11 bytes: r, g, b, transition, int16 transition time, effect, int16
     * period, repeat flag and repeat count.
     */
    private fun writeRgbLedCmd(sink: BufferedSink, cmd: RgbLedCmd) {
        sink.writeByte(cmd.color.r.toInt())
        sink.writeByte(cmd.color.g.toInt())
        sink.writeByte(cmd.color.b.toInt())
        sink.writeByte(cmd.transition.transitionByte.toInt())
        sink.writeShortLe(cmd.transitionTimeMs)
        sink.writeByte(cmd.effect.effectByte.toInt())
        sink.writeShortLe(cmd.effectPeriodMs)
        sink.writeByte(if (cmd.repeat) 1 else 0)
        sink.writeByte(cmd.repeatTimes)
    }

    /**
     * The fields are read in write order. Both durations are unsigned, so 0xFFFF reads as 65535
     * ms.
     */
    private fun readRgbLedCmd(source: BufferedSource): RgbLedCmd = RgbLedCmd(
        color = RgbColor(source.readByte().toUByte(), source.readByte().toUByte(), source.readByte().toUByte()),
        transition = RgbTransition.fromByte(source.readByte()),
        transitionTimeMs = source.readShortLe().toInt() and 0xFFFF,
        effect = RgbEffect.fromByte(source.readByte()),
        effectPeriodMs = source.readShortLe().toInt() and 0xFFFF,
        repeat = source.readByte().toInt() != 0,
        repeatTimes = source.readByteAsInt(),
    )

    companion object {
        private const val TAG = "InPulseProtocolV2"

        /**
         * Largest Respironics packet: command, size, up to 127 payload bytes and checksum.
         */
        private const val RESPIRONICS_MAX_PACKET_SIZE = 130

        // These are the kind byte values. An unknown kind carries nothing more; a normal kind is
        // followed by duration, charge, flags and an optional temperature.
        private const val BATTERY_INFO_UNKNOWN = 0
        private const val BATTERY_INFO_NORMAL = 1
        // IS_CHARGING only counts when HAS_CHARGING is set. For example, a battery known to be
        // charging has flags 0b110.
        private const val BATTERY_HAS_TEMPERATURE = 0b001
        private const val BATTERY_HAS_CHARGING = 0b010
        private const val BATTERY_IS_CHARGING = 0b100

        // Each bit announces one optional float after a NIBP sample. The floats always come in the
        // order filter1, filter2, control.
        private const val NIBP_HAS_FILTER1 = 0b001
        private const val NIBP_HAS_FILTER2 = 0b010
        private const val NIBP_HAS_CONTROL = 0b100

        // An empty lead-off array is also written as count 0, so after a round trip it reads back
        // as null, like an absent one.
        fun serializeEcgData(sink: BufferedSink, packet: ModulePacket<EcgModuleSample>) =
            writeModulePacket(sink, packet) { sample ->
                val leadOff = sample.leadOff
                if (leadOff == null) {
                    writeByte(0)
                } else {
                    writeByte(leadOff.size)
                    write(leadOff)
                }
                writeByte(sample.channels.size)
                sample.channels.forEach { write24BitInt(it) }
            }

        /**
         * Reads the payload of an ECG data message: lead-off bytes (none when their count is 0)
         * and the channels as signed 24-bit big-endian values.
         */
        fun deserializeEcgData(source: BufferedSource): ModulePacket<EcgModuleSample> =
            readModulePacket(source) {
                val leadOffSize = readByteAsInt()
                val leadOff = if (leadOffSize == 0) null else readByteArray(leadOffSize.toLong())
                // The channel count is read per sample, so samples in one packet may carry
                // different numbers of channels.
                val channelCount = readByteAsInt()
                EcgModuleSample(leadOff, IntArray(channelCount) { read24BitInt() })
            }

        // Each sample is written as the four raw values, then the sensor state through the shared
        // PPG writer.
        fun serializePpgData(sink: BufferedSink, packet: ModulePacket<PpgModuleSample>) =
            writeModulePacket(sink, packet) { sample ->
                write22BitInt(sample.redRaw)
                write22BitInt(sample.infraredRaw)
                write22BitInt(sample.redLightRaw)
                write22BitInt(sample.infraredLightRaw)
                PpgCommonSerializer.writePpgStateV2(this, sample.calibrationInfo)
            }

        /**
         * Reads the payload of a PPG data message: four 22-bit raw values (red, infrared and their
         * ambient readings) followed by the sensor state.
         */
        fun deserializePpgData(source: BufferedSource): ModulePacket<PpgModuleSample> =
            readModulePacket(source) {
                PpgModuleSample(
                    redRaw = read22BitInt(),
                    infraredRaw = read22BitInt(),
                    redLightRaw = read22BitInt(),
                    infraredLightRaw = read22BitInt(),
                    calibrationInfo = PpgCommonSerializer.readPpgStateV2(this),
                )
            }

        // Each sample is two little-endian int16 readings, 4 bytes in all.
        fun serializeTempData(sink: BufferedSink, packet: ModulePacket<TempModuleSample>) =
            writeModulePacket(sink, packet) { sample ->
                writeShortLe(sample.rawTemp1.toInt())
                writeShortLe(sample.rawTemp2.toInt())
            }

        /**
         * Reads the payload of a temperature data message: both thermistor readings per sample.
         */
        fun deserializeTempData(source: BufferedSource): ModulePacket<TempModuleSample> =
            readModulePacket(source) {
                // Both readings are signed shorts, and the first read fills the first parameter.
                TempModuleSample(readShortLe(), readShortLe())
            }

        // Example: with filter1 and control set and filter2 null, the flags byte is 0b101 and two
        // floats follow, 14 bytes per sample.
        fun serializeNibpData(sink: BufferedSink, packet: ModulePacket<NibpModuleSample>) =
            writeModulePacket(sink, packet) { sample ->
                writeIntLe(sample.bloodPressure.toRawBits())
                writeByte(sample.status.statusValue.toInt())
                var flags = 0
                if (sample.filter1 != null) flags = flags or NIBP_HAS_FILTER1
                if (sample.filter2 != null) flags = flags or NIBP_HAS_FILTER2
                if (sample.control != null) flags = flags or NIBP_HAS_CONTROL
                writeByte(flags)
                sample.filter1?.let { writeIntLe(it.toRawBits()) }
                sample.filter2?.let { writeIntLe(it.toRawBits()) }
                sample.control?.let { writeIntLe(it.toRawBits()) }
            }

        /**
         * Reads the payload of a NIBP data message: pressure and status of each sample, then the
         * filter and control values the flags byte announces.
         */
        fun deserializeNibpData(source: BufferedSource): ModulePacket<NibpModuleSample> =
            readModulePacket(source) {
                // Each optional float is read only when its bit is set. Argument order keeps the
                // reads as filter1, filter2, control, the same order as the writes.
                val bloodPressure = Float.fromBits(readIntLe())
                val status = NibpStatus.withValue(readByte())
                val flags = readByteAsInt()
                NibpModuleSample(
                    bloodPressure = bloodPressure,
                    status = status,
                    filter1 = if (flags and NIBP_HAS_FILTER1 != 0) Float.fromBits(readIntLe()) else null,
                    filter2 = if (flags and NIBP_HAS_FILTER2 != 0) Float.fromBits(readIntLe()) else null,
                    control = if (flags and NIBP_HAS_CONTROL != 0) Float.fromBits(readIntLe()) else null,
                )
            }

        /**
         * Writes [BatteryInfo] as a kind byte; a normal reading follows with the duration in
         * minutes (int16), the charge (uint8), a flags byte and the temperature in tenths of a
         * kelvin (int16) when the flags announce it.
         */
        fun serializeBatteryInfoV2(sink: BufferedSink, info: BatteryInfo) {
            // Example: a battery charging with no temperature is written as kind 1, duration,
            // charge and flags 0b110, with nothing after.
            when (info) {
                BatteryInfo.Unknown -> sink.writeByte(BATTERY_INFO_UNKNOWN)
                is BatteryInfo.Normal -> {
                    sink.writeByte(BATTERY_INFO_NORMAL)
                    sink.writeShortLe(info.durationInMinutes)
                    sink.writeByte(info.charge)
                    var flags = 0
                    if (info.tempKelvinTimes10 != null) flags = flags or BATTERY_HAS_TEMPERATURE
                    if (info.isCharging != null) flags = flags or BATTERY_HAS_CHARGING
                    // false leaves this bit clear while the HAS_CHARGING bit still marks the state
                    // as known; null sets neither bit.
                    if (info.isCharging == true) flags = flags or BATTERY_IS_CHARGING
                    sink.writeByte(flags)
                    // The temperature is written as int16, and only when its flag is set.
                    info.tempKelvinTimes10?.let { sink.writeShortLe(it) }
                }
            }
        }

        /**
         * Reads what [serializeBatteryInfoV2] writes, as a [BatteryInfoMessage].
         */
        fun deserializeBatteryInfoV2(source: BufferedSource): Result<Message> = runCatching {
            // runCatching turns every throw here into a failed Result, including an end of input.
            val info = when (val kind = source.readByteAsInt()) {
                BATTERY_INFO_UNKNOWN -> BatteryInfo.Unknown
                BATTERY_INFO_NORMAL -> {
                    val duration = source.readShortLe().toInt()
                    val charge = source.readByteAsInt()
                    val flags = source.readByteAsInt()
                    val temperature = if (flags and BATTERY_HAS_TEMPERATURE != 0) source.readShortLe().toInt() else null
                    // Without HAS_CHARGING the state reads as null, whatever the IS_CHARGING bit
                    // holds.
                    val isCharging = if (flags and BATTERY_HAS_CHARGING != 0) flags and BATTERY_IS_CHARGING != 0 else null
                    BatteryInfo.Normal(duration, charge, temperature, isCharging)
                }
                else -> throw ProtocolParseException("$TAG: unknown battery info kind $kind.")
            }
            BatteryInfoMessage(info)
        }

        /**
         * The SSID with its length byte, then the authentication mode byte.
         */
        fun serializeWifiConfiguration(configuration: WifiConfiguration, sink: BufferedSink) {
            // The layout is the same as a short string, the UTF-8 byte count then the text,
            // followed by the mode byte.
            sink.writeByte(configuration.ssid.utf8Size().toInt())
            sink.writeUtf8(configuration.ssid)
            sink.writeByte(configuration.wifiAuthMode.byte)
        }

        fun deserializeWifiConfiguration(source: BufferedSource): WifiConfiguration {
            val ssid = source.readUtf8(source.readByteAsInt().toLong())
            return WifiConfiguration(ssid, WifiAuthMode.fromByte(source.readByteAsInt()))
        }

        /**
         * The status type byte; a connected status carries the access point and its IPv4 setup.
         */
        fun serializeWifiStatus(status: WifiStatus, sink: BufferedSink) {
            // Only a connected status carries more bytes: the access point, then 12 bytes of IPv4
            // setup.
            sink.writeByte(status.type.byte.toInt())
            if (status is WifiStatus.Connected) {
                writeAccessPoint(sink, status.ap)
                writeIpv4Info(sink, status.info)
            }
        }

        fun deserializeWifiStatus(source: BufferedSource): WifiStatus =
            when (source.readByte()) {
                // Any byte other than disconnected or connected becomes Unknown, and no further
                // bytes are read.
                WifiStatus.Type.Disconnected.byte -> WifiStatus.Disconnected
                WifiStatus.Type.Connected.byte -> WifiStatus.Connected(readAccessPoint(source), readIpv4Info(source))
                else -> WifiStatus.Unknown
            }

        // The event type byte comes first, then that event's fields. The scan events and Unknown
        // carry no fields.
        fun serializeWifiEvent(event: WifiEvent, sink: BufferedSink) {
            sink.writeByte(event.byte.byte.toInt())
            when (event) {
                is WifiEvent.AccessPointFound -> writeAccessPoint(sink, event.ap)
                is WifiEvent.Connected -> writeAccessPoint(sink, event.ap)
                is WifiEvent.Disconnected -> sink.writeByte(event.reason.byte)
                is WifiEvent.GotIpv4 -> {
                    writeAccessPoint(sink, event.ap)
                    writeIpv4Info(sink, event.info)
                }
                is WifiEvent.LostIpv4 -> writeAccessPoint(sink, event.ap)
                is WifiEvent.GotIpv6 -> {
                    writeAccessPoint(sink, event.ap)
                    // The IPv6 address is written as its raw 16 bytes, which deserializeWifiEvent
                    // reads back.
                    sink.write(event.ipv6.address)
                }
                is WifiEvent.LostIpv6 -> writeAccessPoint(sink, event.ap)
                WifiEvent.ScanStarted, WifiEvent.ScanFinished, WifiEvent.Unknown -> Unit
            }
        }

        // An unrecognised type byte gives Unknown without reading further, so any fields after it
        // stay in the source.
        fun deserializeWifiEvent(source: BufferedSource): WifiEvent =
            when (source.readByte()) {
                WifiEvent.Type.ScanStarted.byte -> WifiEvent.ScanStarted
                WifiEvent.Type.ScanFinished.byte -> WifiEvent.ScanFinished
                WifiEvent.Type.AccessPointFound.byte -> WifiEvent.AccessPointFound(readAccessPoint(source))
                WifiEvent.Type.Connected.byte -> WifiEvent.Connected(readAccessPoint(source))
                WifiEvent.Type.Disconnected.byte -> WifiEvent.Disconnected(WifiDisconnectReason.fromByte(source.readByte()))
                WifiEvent.Type.GotIpv4.byte -> WifiEvent.GotIpv4(readAccessPoint(source), readIpv4Info(source))
                WifiEvent.Type.LostIpv4.byte -> WifiEvent.LostIpv4(readAccessPoint(source))
                WifiEvent.Type.GotIpv6.byte -> WifiEvent.GotIpv6(
                    readAccessPoint(source),
                    Inet6AddressBuilder.getByAddress(source.readByteArray(16)),
                )
                WifiEvent.Type.LostIpv6.byte -> WifiEvent.LostIpv6(readAccessPoint(source))
                else -> WifiEvent.Unknown
            }

        // An access point is its SSID as a short string, the BSSID bytes, the auth mode byte and
        // the RSSI byte.
        private fun writeAccessPoint(sink: BufferedSink, ap: AccessPoint) {
            sink.writeByte(ap.ssid.utf8Size().toInt())
            sink.writeUtf8(ap.ssid)
            sink.write(ap.bssid.toByteArray())
            sink.writeByte(ap.authMode.byte)
            sink.writeByte(ap.rssi)
        }

        private fun readAccessPoint(source: BufferedSource): AccessPoint {
            val ssid = source.readUtf8(source.readByteAsInt().toLong())
            // Each of the six bytes becomes two uppercase hex digits with no separator; a negative
            // byte prints as its unsigned value, for example -1 as FF.
            val bssid = source.readByteArray(6).joinToString("") { "%02X".format(it) }
            val authMode = WifiAuthMode.fromByte(source.readByteAsInt())
            // The signal strength is a signed value in dBm.
            val rssi = source.readByte().toInt()
            return AccessPoint(ssid, RemoteAddress.fromNonSeparatedMac(bssid), authMode, rssi)
        }

        // The IPv4 address, netmask and gateway are written as 4 raw bytes each, 12 bytes in all.
        private fun writeIpv4Info(sink: BufferedSink, info: Ipv4Info) {
            sink.write(info.ipv4.address)
            sink.write(info.netmask.address)
            sink.write(info.gateway.address)
        }

        private fun readIpv4Info(source: BufferedSource): Ipv4Info = Ipv4Info(
            ipv4 = Inet4AddressBuilder.getByAddress(source.readByteArray(4)),
            netmask = Inet4AddressBuilder.getByAddress(source.readByteArray(4)),
            gateway = Inet4AddressBuilder.getByAddress(source.readByteArray(4)),
        )

        // Order on the wire: header, optional data entries, samples. The samples are first written
        // to a temporary Buffer and then appended with writeAll.
        private fun <T> writeModulePacket(
            sink: BufferedSink,
            packet: ModulePacket<T>,
            writeSample: BufferedSink.(T) -> Unit,
        ) {
            sink.writeIntLe(packet.sampleIdOfFirst)
            // The sample count fits one byte, so 256 samples would be written as 0.
            sink.writeByte(packet.samples.size)
            val optionalData = packet.optionalData.orEmpty()
            sink.writeByte(optionalData.size)
            for ((type, data) in optionalData) {
                sink.writeByte(type.id.toInt())
                // Each entry carries its size byte so a reader can skip types it does not know.
                sink.writeByte(type.size.toInt())
                when (data) {
                    is Timestamp -> sink.writeLongLe(data.timestamp)
                }
            }
            val samples = Buffer()
            packet.samples.forEach { samples.writeSample(it) }
            sink.writeAll(samples)
        }

        private fun <T> readModulePacket(
            source: BufferedSource,
            readSample: BufferedSource.() -> T,
        ): ModulePacket<T> {
            val sampleIdOfFirst = source.readIntLe()
            val sampleCount = source.readByteAsInt()
            val optionalDataCount = source.readByteAsInt()
            val optionalData = mutableMapOf<OptionalDataType, OptionalData>()
            repeat(optionalDataCount) {
                // A TIMESTAMP entry always reads 8 bytes, whatever its size byte says. Only
                // unknown types use the size to skip.
                val type = OptionalDataType.fromByte(source.readByte())
                val size = source.readByteAsInt().toLong()
                when (type) {
                    OptionalDataType.TIMESTAMP -> optionalData[type] = Timestamp(source.readLongLe())
                    // Unknown optional data is skipped by its size.
                    OptionalDataType.UNKNOWN -> source.skip(size)
                }
            }
            // The samples are read after all the optional data, matching the write order.
            val samples = List(sampleCount) { source.readSample() }
            // An empty map becomes null, so a packet with no optional data reads back the same
            // whether it was written with null or with an empty map.
            return ModulePacket(sampleIdOfFirst, samples, optionalData.ifEmpty { null })
        }
    }
}
