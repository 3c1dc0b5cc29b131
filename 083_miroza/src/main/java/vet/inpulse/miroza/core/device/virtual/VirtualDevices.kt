/*
 * Builds simulated devices that run the normal engine and protocol code but take their samples
 * from generators rather than hardware. Each engine-based factory creates a codec spec and a
 * protocol, hands them with the generators to a virtual operator, then gives the same protocol,
 * operator and codec spec to a ThreadedCommunicationEngine, so both sides share one configuration.
 * The resulting device gets a DeviceInfo with a fixed MAC and firmware number,
 * DeviceInterfaceInfo.Virtual and a null state snapshot. inmonitorV2 differs: it routes messages
 * through a VirtualEngine built from per-module processors and starts with a timestamped snapshot.
 */
package vet.inpulse.miroza.core.device.virtual

import kotlin.time.Clock

import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.data.BatteryInfo
import vet.inpulse.miroza.core.device.data.PpgCalibrationControlMode
import vet.inpulse.miroza.core.device.module.hardware.Ads129xCalculator
import vet.inpulse.miroza.core.device.types.Agile
import vet.inpulse.miroza.core.device.types.BpScan
import vet.inpulse.miroza.core.device.types.InCardio
import vet.inpulse.miroza.core.device.types.InCardioCs
import vet.inpulse.miroza.core.device.types.InCardioV3
import vet.inpulse.miroza.core.device.types.InMonitorBasic
import vet.inpulse.miroza.core.device.types.InMonitorV2
import vet.inpulse.miroza.core.device.virtual.operator.VirtualAgileOperator
import vet.inpulse.miroza.core.device.virtual.operator.VirtualBpScanOperator
import vet.inpulse.miroza.core.device.virtual.operator.VirtualInCardioOperator
import vet.inpulse.miroza.core.device.virtual.operator.VirtualInMonitorBasicOperator
import vet.inpulse.miroza.core.device.virtual.processors.CapnoMessageProcessor
import vet.inpulse.miroza.core.device.virtual.processors.InMonitorV2BasicStreamsMessageProcessor
import vet.inpulse.miroza.core.device.virtual.processors.NibpMessageProcessor
import vet.inpulse.miroza.core.device.virtual.processors.PingerMessageProcessor
import vet.inpulse.miroza.core.io.engine.ThreadedCommunicationEngine
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.StateSnapshot
import vet.inpulse.miroza.core.log.LogConfiguration
import vet.inpulse.miroza.core.protocol.CodecSpec
import vet.inpulse.miroza.core.protocol.InCardioProtocol
import vet.inpulse.miroza.core.protocol.InPulseProtocolV2
import vet.inpulse.miroza.core.protocol.MonitorBasicProtocol
import vet.inpulse.miroza.core.protocol.capno.RespironicsPacket
import vet.inpulse.miroza.core.protocol.message.EcgGain
import vet.inpulse.miroza.core.protocol.message.EcgModuleSample
import vet.inpulse.miroza.core.protocol.message.PpgModuleSample
import vet.inpulse.miroza.core.protocol.message.TempModuleSample
import vet.inpulse.miroza.core.util.data_generator.DataGenerator
import vet.inpulse.miroza.core.util.data_generator.NibpSampleGenerator
import vet.inpulse.miroza.core.util.data_generator.SampleGenerator
import vet.inpulse.miroza.core.util.data_generator.SampleGenerators
import vet.inpulse.miroza.core.util.data_generator.SimulatedEcgGenerator
import vet.inpulse.miroza.core.util.data_generator.SinusoidalGenerator
import vet.inpulse.miroza.core.util.data_generator.nibp.SimulatedNibpGenerator
import vet.inpulse.miroza.core.util.data_generator.toEcgSampleGenerator

/**
 * Holds no state of its own. Default arguments are evaluated on every call, so devices built with
 * defaults never share generator objects. A generator passed in explicitly is used as is, so
 * passing one instance to two factories makes both devices draw from it.
 */
object VirtualDevices {

    /**
     * Differs from incardioCs only in the operator class (VirtualAgileOperator), the second
     * InCardioProtocol argument (3 instead of 8), the MAC and the device type. ecgGenerator goes
     * straight to the operator, which is the only consumer of generated data here.
     */
    fun agile(
        logConfiguration: LogConfiguration = LogConfiguration(),
        ecgGenerator: DataGenerator = SinusoidalGenerator(
            500.0,
            1.0,
            1.0
        )
    ): Agile {
        // Every engine-based factory except incardioV3 uses CodecSpec(1). incardioV3 uses
        // CodecSpec(2, 8192L), and inmonitorV2 builds no codec spec at all.
        val codecSpec = CodecSpec(1)
        val protocol = InCardioProtocol(2, 3)
        // The operator receives the same protocol and codecSpec objects as the engine below. A
        // change to either one must therefore be made here, where both sides see it.
        val mainBoardController = VirtualAgileOperator(protocol, codecSpec, ecgGenerator)
        // Every factory reports protocolVersion 2. Each one uses a MAC that no other factory in
        // this object uses.
        val info = DeviceInfo(
            macAddress = "00:00:00:00:00:01",
            firmwareVersion = 6,
            protocolVersion = 2,
            deviceType = DeviceType.AGILE
        )
        // These arguments are positional, so they must follow the constructor order: protocol,
        // operator, codec spec, log configuration. bpScan and inMonitorBasic pass the same values
        // by name.
        val communicationEngine = ThreadedCommunicationEngine(
            protocol,
            mainBoardController,
            codecSpec,
            logConfiguration
        )
        // The device starts with no state snapshot, unlike inmonitorV2, which builds one when it
        // is constructed.
        return Agile(
            deviceInfo = info,
            stateSnapshot = null,
            engine = communicationEngine,
            interfaceInfo = DeviceInterfaceInfo.Virtual
        )
    }

    /**
     * Same wiring as incardio, with the same protocol arguments and operator class. Only the MAC,
     * firmwareVersion 6 instead of 35, and DeviceType.INCARDIO_CS differ.
     */
    fun incardioCs(
        logConfiguration: LogConfiguration = LogConfiguration(),
        ecgGenerator: DataGenerator = SinusoidalGenerator(
            500.0,
            1.0,
            1.0
        )
    ): InCardioCs {
        val codecSpec = CodecSpec(1)
        // This is the same InCardioProtocol(2, 8) that incardio uses. agile is the only factory
        // that passes 3 as the second argument.
        val protocol = InCardioProtocol(2, 8)
        val mainBoardController = VirtualInCardioOperator(protocol, codecSpec, ecgGenerator)
        val info = DeviceInfo(
            macAddress = "00:00:00:00:00:02",
            firmwareVersion = 6,
            protocolVersion = 2,
            deviceType = DeviceType.INCARDIO_CS
        )
        val communicationEngine = ThreadedCommunicationEngine(
            protocol,
            mainBoardController,
            codecSpec,
            logConfiguration
        )
        // InCardioCs names its initial-state parameter deviceState rather than stateSnapshot. It
        // is null here, as in the other engine-based factories.
        return InCardioCs(
            deviceInfo = info,
            deviceState = null,
            engine = communicationEngine,
            interfaceInfo = DeviceInterfaceInfo.Virtual
        )
    }

    /**
     * Identical to incardioCs apart from the MAC, DeviceType.INCARDIO and firmwareVersion 35,
     * which is the highest firmware number any factory here reports.
     */
    fun incardio(
        logConfiguration: LogConfiguration = LogConfiguration(),
        ecgGenerator: DataGenerator = SinusoidalGenerator(
            500.0,
            1.0,
            1.0
        )
    ): InCardio {
        val codecSpec = CodecSpec(1)
        val protocol = InCardioProtocol(2, 8)
        val mainBoardController = VirtualInCardioOperator(protocol, codecSpec, ecgGenerator)
        val info = DeviceInfo(
            macAddress = "00:00:00:00:00:03",
            firmwareVersion = 35,
            protocolVersion = 2,
            deviceType = DeviceType.INCARDIO
        )
        val communicationEngine = ThreadedCommunicationEngine(
            protocol,
            mainBoardController,
            codecSpec,
            logConfiguration
        )
        return InCardio(
            deviceInfo = info,
            stateSnapshot = null,
            engine = communicationEngine,
            interfaceInfo = DeviceInterfaceInfo.Virtual
        )
    }

    /**
     * Uses InPulseProtocolV2 instead of InCardioProtocol and a two-argument CodecSpec. It still
     * reuses VirtualInCardioOperator, the operator class of incardio and incardioCs.
     */
    fun incardioV3(
        logConfiguration: LogConfiguration = LogConfiguration(),
        ecgGenerator: DataGenerator = SinusoidalGenerator(
            500.0,
            1.0,
            1.0
        )
    ): InCardioV3 {
        val codecSpec = CodecSpec(2, 8192L)
        // The operator gets its own InPulseProtocolV2 instance, and the engine below is built with
        // a separate one. In the other engine-based factories, operator and engine share a single
        // protocol object.
        val mainBoardController =
            VirtualInCardioOperator(InPulseProtocolV2(), codecSpec, ecgGenerator)
        val info = DeviceInfo(
            macAddress = "00:00:00:00:00:04",
            firmwareVersion = 1,
            protocolVersion = 2,
            deviceType = DeviceType.INCARDIO_V3
        )
        val communicationEngine = ThreadedCommunicationEngine(
            InPulseProtocolV2(),
            mainBoardController,
            codecSpec,
            logConfiguration
        )
        // The returned device has the same shape as incardio's: a null snapshot and the virtual
        // interface.
        return InCardioV3(
            deviceInfo = info,
            stateSnapshot = null,
            engine = communicationEngine,
            interfaceInfo = DeviceInterfaceInfo.Virtual
        )
    }

    /**
     * Builds a device fed by one generator only, nibpGenerator, whose default has the same
     * SinusoidalGenerator arguments as the ECG defaults elsewhere in this object.
     */
    fun bpScan(
        logConfiguration: LogConfiguration = LogConfiguration(),
        nibpGenerator: DataGenerator = SinusoidalGenerator(
            500.0,
            1.0,
            1.0
        )
    ): BpScan {
        val codecSpec = CodecSpec(1)
        // Same first argument as inMonitorBasic, but all three flags are false, whereas
        // inMonitorBasic sets all three to true.
        val protocol = MonitorBasicProtocol(4, false, false, false)
        val mainBoardController = VirtualBpScanOperator(protocol, codecSpec, nibpGenerator)
        val info = DeviceInfo(
            macAddress = "00:00:00:00:00:05",
            firmwareVersion = 6,
            protocolVersion = 2,
            deviceType = DeviceType.BPSCAN
        )
        // Named arguments are used here, so this call does not depend on the parameter order of
        // ThreadedCommunicationEngine.
        val communicationEngine = ThreadedCommunicationEngine(
            protocol = protocol,
            ioOperator = mainBoardController,
            codecSpec = codecSpec,
            logConfiguration = logConfiguration
        )
        return BpScan(
            deviceInfo = info,
            stateSnapshot = null,
            engine = communicationEngine,
            interfaceInfo = DeviceInterfaceInfo.Virtual
        )
    }

    /**
     * Takes three independent generators, for ECG, PPG and NIBP. Their defaults differ only in the
     * first SinusoidalGenerator argument: 500, 250 and 600 respectively.
     */
    fun inMonitorBasic(
        logConfiguration: LogConfiguration = LogConfiguration(),
        ecgGenerator: DataGenerator = SinusoidalGenerator(
            500.0,
            1.0,
            1.0
        ),
        ppgGenerator: DataGenerator = SinusoidalGenerator(
            250.0,
            1.0,
            1.0
        ),
        nibpGenerator: DataGenerator = SinusoidalGenerator(
            600.0,
            1.0,
            1.0
        )
    ): InMonitorBasic {
        // Same CodecSpec(1) as the other InCardio- and MonitorBasic-based factories. It is shared
        // between the operator and the engine below.
        val codecSpec = CodecSpec(1)
        val protocol = MonitorBasicProtocol(4, true, true, true)
        // The three generators are passed positionally and all have type DataGenerator. Their
        // order must match the operator's ecg, ppg, nibp parameters, because a swap would still
        // compile and would feed one stream's data into another.
        val mainBoardController = VirtualInMonitorBasicOperator(
            protocol,
            codecSpec,
            ecgGenerator,
            ppgGenerator,
            nibpGenerator
        )
        val info = DeviceInfo(
            macAddress = "00:00:00:00:00:06",
            firmwareVersion = 6,
            protocolVersion = 2,
            deviceType = DeviceType.INMONITOR_BASIC
        )
        // Same named-argument form as bpScan. The operator built above is the only source of
        // generated samples for the engine.
        val communicationEngine = ThreadedCommunicationEngine(
            protocol = protocol,
            ioOperator = mainBoardController,
            codecSpec = codecSpec,
            logConfiguration = logConfiguration
        )
        // Only this factory sets PPG calibration control to FULL_CLIENT and turns on the automatic
        // temperature coefficient. Its other arguments follow the same pattern as the other
        // engine-based devices, including the null snapshot.
        return InMonitorBasic(
            deviceInfo = info,
            stateSnapshot = null,
            engine = communicationEngine,
            interfaceInfo = DeviceInterfaceInfo.Virtual,
            ppgCalibrationControlMode = PpgCalibrationControlMode.FULL_CLIENT,
            useAutomaticTemperatureCoefficient = true
        )
    }

    /**
     * Unlike the other factories, this one wires message processors into a VirtualEngine instead
     * of an operator on ThreadedCommunicationEngine, and logging is off by default. The default
     * generators need no recorded exam: the ECG is a simulated 120 bpm ECG with 1 mV R waves on its
     * three channels (converted at the ECG gain 2 the acquisition requests), temperature comes from two
     * steady probes, PPG and capnography give empty samples and NIBP runs the simulated procedure. Recorded exams can still be
     * replayed by passing the SampleGenerators.presentation* generators. The initial snapshot is
     * stamped with the wall-clock time at construction, in epoch milliseconds, and carries a fixed
     * battery reading.
     */
    fun inmonitorV2(
        deviceMac: String = "00:00:00:00:00:07",
        logConfiguration: LogConfiguration = LogConfiguration(
            engineLogIncomingMessages = false,
            engineLogOutgoingMessages = false,
        ),
        ecgGenerator: SampleGenerator<EcgModuleSample> = SimulatedEcgGenerator(500.0, 120.0, 1.0)
            .toEcgSampleGenerator(3, Ads129xCalculator(2.4f, EcgGain.Gain2.gainValue)),
        ppgGenerator: SampleGenerator<PpgModuleSample> = SampleGenerators.emptyPpg(),
        tempGenerator: SampleGenerator<TempModuleSample> = SampleGenerators.simulatedTemperature(),
        capnoGenerator: SampleGenerator<out RespironicsPacket> = SampleGenerators.emptyCapno(),
        nibpGenerators: List<NibpSampleGenerator> = listOf(SimulatedNibpGenerator()),
        nibpSamplingFrequency: Float = 600f
    ): InMonitorV2 =
        InMonitorV2(
            deviceInfo = DeviceInfo(
                macAddress = deviceMac,
                firmwareVersion = 1,
                protocolVersion = 2,
                deviceType = DeviceType.INMONITOR_20
            ),
            engine = VirtualEngine(
                processors = listOf(
                    InMonitorV2BasicStreamsMessageProcessor(
                        ecgGenerator,
                        ppgGenerator,
                        tempGenerator
                    ),
                    PingerMessageProcessor(),
                    NibpMessageProcessor(
                        nibpGenerators = nibpGenerators,
                        samplingFrequency = nibpSamplingFrequency
                    ),
                    CapnoMessageProcessor(
                        capnoSampleGenerator = capnoGenerator
                    )
                ),
                logConfiguration = logConfiguration
            ),
            interfaceInfo = DeviceInterfaceInfo.Virtual,
            stateSnapshot = StateSnapshot(
                Clock.System.now().toEpochMilliseconds(),
                BatteryInfo.Normal(240, 85, null, false),
                null,
                null
            )
        )
}
