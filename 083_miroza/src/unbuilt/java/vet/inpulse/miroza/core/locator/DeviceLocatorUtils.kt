/*
 * Maps a DeviceInfo's device type to the protocol used to talk to it and to the Device class that
 * wraps it. The engine-taking buildDevice only dispatches on type. The IOOperator overload first
 * picks the protocol, then puts it together with the I/O operator, codec and log settings in a
 * ThreadedCommunicationEngine, and then delegates to the other overload. Both when expressions are
 * exhaustive over DeviceType, so a new type needs a branch in each or compilation fails.
 */
package vet.inpulse.miroza.core.locator

import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.data.PpgCalibrationControlMode
import vet.inpulse.miroza.core.device.types.Agile
import vet.inpulse.miroza.core.device.types.AgileV2
import vet.inpulse.miroza.core.device.types.BpScan
import vet.inpulse.miroza.core.device.types.BpScanSV1
import vet.inpulse.miroza.core.device.types.BpScanV2
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.device.types.HolterV1
import vet.inpulse.miroza.core.device.types.InCardio
import vet.inpulse.miroza.core.device.types.InCardioCs
import vet.inpulse.miroza.core.device.types.InCardioV3
import vet.inpulse.miroza.core.device.types.InMonitorBasic
import vet.inpulse.miroza.core.device.types.InMonitorV2
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.io.engine.CommunicationEngine
import vet.inpulse.miroza.core.io.engine.ThreadedCommunicationEngine
import vet.inpulse.miroza.core.log.LogConfiguration
import vet.inpulse.miroza.core.protocol.CodecSpec
import vet.inpulse.miroza.core.protocol.InCardioProtocol
import vet.inpulse.miroza.core.protocol.InPulseProtocolV2
import vet.inpulse.miroza.core.protocol.MonitorBasicProtocol
import vet.inpulse.miroza.core.protocol.Protocol
import vet.inpulse.miroza.core.protocol.UnknownDeviceException

internal object DeviceLocatorUtils {

    /**
     * UNKNOWN throws UnknownDeviceException, and AFTSCAN and BLUETOOTH_DONGLE throw
     * IllegalStateException through error. Every other type gets a new protocol instance on each
     * call.
     */
    internal fun getProtocolForDevice(deviceInfo: DeviceInfo): Protocol =
        when (deviceInfo.deviceType) {
            DeviceType.UNKNOWN -> throw UnknownDeviceException("Failed to get protocol for an unknown device: ${deviceInfo.deviceType}")
            // INCARDIO and INCARDIO_CS take identical InCardioProtocol arguments, while AGILE
            // takes different ones.
            DeviceType.INCARDIO -> InCardioProtocol(2, 8)
            DeviceType.INCARDIO_V3 -> InPulseProtocolV2()
            DeviceType.AGILE -> InCardioProtocol(5, 3)
            DeviceType.INCARDIO_CS -> InCardioProtocol(2, 8)
            DeviceType.INMONITOR_20 -> InPulseProtocolV2()
            // All three flags switch on together once firmware is above 11. For example, firmware
            // 11 gives false, false, false and firmware 12 gives true, true, true.
            DeviceType.INMONITOR_BASIC -> MonitorBasicProtocol(
                4,
                deviceInfo.firmwareVersion > 11,
                deviceInfo.firmwareVersion > 11,
                deviceInfo.firmwareVersion > 11,
            )
            DeviceType.BPSCAN -> MonitorBasicProtocol()
            DeviceType.BPSCAN_V2,
            DeviceType.BPSCAN_S_V1,
            -> InPulseProtocolV2()
            DeviceType.AFTSCAN -> error("No protocol for AFTSCAN")
            DeviceType.BLUETOOTH_DONGLE -> error("No protocol for dongle")
            DeviceType.AGILE_V2 -> InPulseProtocolV2()
            DeviceType.HOLTER_V1 -> InPulseProtocolV2()
        }

    /**
     * Returns null, after logging a warning, for the three types that have no Device class. These
     * are the same types for which getProtocolForDevice throws.
     */
    internal fun buildDevice(
        deviceInfo: DeviceInfo,
        stateSnapshot: StateSnapshot?,
        engine: CommunicationEngine,
        interfaceInfo: DeviceInterfaceInfo,
    ): Device? = when (deviceInfo.deviceType) {
        DeviceType.UNKNOWN,
        DeviceType.AFTSCAN,
        DeviceType.BLUETOOTH_DONGLE,
        -> null.also {
            logger.w { "Failed to build device of type ${deviceInfo.deviceType} using deviceInfo: $deviceInfo" }
        }

        DeviceType.INCARDIO -> InCardio(deviceInfo, stateSnapshot, engine, interfaceInfo)
        DeviceType.INCARDIO_V3 -> InCardioV3(deviceInfo, stateSnapshot, engine, interfaceInfo)
        DeviceType.AGILE -> Agile(deviceInfo, stateSnapshot, engine, interfaceInfo)
        DeviceType.INCARDIO_CS -> InCardioCs(deviceInfo, stateSnapshot, engine, interfaceInfo)
        DeviceType.INMONITOR_20 -> InMonitorV2(deviceInfo, stateSnapshot, engine, interfaceInfo)
        // The last flag uses a threshold one lower than the protocol flags above. Firmware 11
        // therefore sets it true while MonitorBasicProtocol's flags are still false.
        DeviceType.INMONITOR_BASIC -> InMonitorBasic(
            deviceInfo, stateSnapshot, engine, interfaceInfo,
            PpgCalibrationControlMode.fromFirmwareVersion(deviceInfo.firmwareVersion),
            deviceInfo.firmwareVersion > 10
        )
        DeviceType.BPSCAN -> BpScan(deviceInfo, stateSnapshot, engine, interfaceInfo)
        DeviceType.BPSCAN_V2 -> BpScanV2(deviceInfo, stateSnapshot, engine, interfaceInfo)
        DeviceType.BPSCAN_S_V1 -> BpScanSV1(deviceInfo, stateSnapshot, engine, interfaceInfo)
        DeviceType.AGILE_V2 -> AgileV2(deviceInfo, stateSnapshot, engine, interfaceInfo)
        DeviceType.HOLTER_V1 -> HolterV1(deviceInfo, stateSnapshot, engine, interfaceInfo)
    }

    /**
     * getProtocolForDevice runs first and throws for UNKNOWN, AFTSCAN and BLUETOOTH_DONGLE. So
     * this overload throws for those types instead of reaching the null branch of the dispatch.
     */
    internal fun buildDevice(
        codecSpec: CodecSpec,
        deviceInfo: DeviceInfo,
        stateSnapshot: StateSnapshot?,
        ioOperator: IOOperator,
        interfaceInfo: DeviceInterfaceInfo,
        logConfiguration: LogConfiguration = LogConfiguration(true, true),
    ): Device? {
        val protocol = this.getProtocolForDevice(deviceInfo)
        // A new engine is built on every call, so each Device returned here gets its own engine.
        val engine = ThreadedCommunicationEngine(protocol, ioOperator, codecSpec, logConfiguration)
        return this.buildDevice(deviceInfo, stateSnapshot, engine, interfaceInfo)
    }
}
