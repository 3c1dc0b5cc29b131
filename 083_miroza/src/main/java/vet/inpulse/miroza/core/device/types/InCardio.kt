/*
 * Represents an InCardio device whose ECG, battery and bootloader features are handled by separate
 * modules, all built on one Interactor over the communication engine. The class implements those
 * module interfaces by forwarding each call to the matching module. Connecting sends a Bluetooth
 * or USB connect message and waits for Connected, and only then initializes the battery module.
 * Disconnecting sends Disconnect first. Starting acquisition on protocol version 1 runs an extra
 * start/stop cycle before the real start through the ECG module.
 */
package vet.inpulse.miroza.core.device.types

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.miroza.core.device.data.BatteryInfo
import vet.inpulse.miroza.core.device.data.EcgData
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.StartAcquisitionResult
import vet.inpulse.miroza.core.device.module.BatteryModule
import vet.inpulse.miroza.core.device.module.BootloaderModule
import vet.inpulse.miroza.core.device.module.EcgModule
import vet.inpulse.miroza.core.device.module.impl.BootloaderModuleImpl
import vet.inpulse.miroza.core.device.module.impl.InCardioBatteryModuleImpl
import vet.inpulse.miroza.core.device.module.impl.ecg.LegacyEcgModuleImpl
import vet.inpulse.miroza.core.io.engine.CommunicationEngine
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.StateSnapshot
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.core.protocol.message.ConnectBt
import vet.inpulse.miroza.core.protocol.message.ConnectUsb
import vet.inpulse.miroza.core.protocol.message.Connected
import vet.inpulse.miroza.core.protocol.message.Disconnect
import vet.inpulse.miroza.core.protocol.message.PrepareSendEcg
import vet.inpulse.miroza.core.protocol.message.StartAcquisition
import vet.inpulse.miroza.core.protocol.message.StopAcquisition
import vet.inpulse.shared.log.LoggerInterface

/**
 * Defaults are evaluated in order, so every defaulted module is built on the same interactor,
 * whether it is the default one over engine or one passed in.
 */
class InCardio(
    deviceInfo: DeviceInfo,
    stateSnapshot: StateSnapshot?,
    engine: CommunicationEngine,
    interfaceInfo: DeviceInterfaceInfo,
    override val interactor: Interactor = Interactor(engine),
    private val ecgModule: LegacyEcgModuleImpl = LegacyEcgModuleImpl(interactor,EcgDataType.BIPOLARS_WITH_6_PRECORDIALS),
    private val batteryModule: BatteryModule = InCardioBatteryModuleImpl(interactor),
    private val bootloaderModule: BootloaderModule = BootloaderModuleImpl(interactor)
) :  Device(deviceInfo, stateSnapshot, engine, interfaceInfo),
    EcgModule,
    BatteryModule,
    BootloaderModule {

    private val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)

    /**
     * Nothing is set up here; the battery module is initialized inside executeConnectionProcess
     * after the handshake succeeds.
     */
    override suspend fun initialize(scope: CoroutineScope) {}

    override suspend fun executeConnectionProcess(scope: CoroutineScope): Boolean {
        // First connect
        val connectMsg = if( `interface`.isBluetooth() ) ConnectBt else ConnectUsb
        // Only a Connected reply satisfies the predicate, which is why the cast below holds; with
        // retries = 2 and 1000 ms per wait, failure returns false before the battery module is
        // touched.
        val result = interactor.sendAndWaitForResponse(connectMsg,  {it is Connected} , retries = 2, timeoutMillis = 1000)
        if( result.isFailure ) return false;
        val connected = result.getOrThrow().message as Connected

        // Then init battery module
        batteryModule.initialize(scope)
        // Reached only after batteryModule.initialize returns; an exception thrown there
        // propagates instead of yielding false.
        return true
    }

    override suspend fun executeBeforeDisconnect() {
        // The ack/nack result is not checked, so the disconnect continues whatever the device
        // answers.
        interactor.sendAndCheckAckOrNack(Disconnect, 3)
    }

    /**
     * The block receives a scope from tryToStartAcquisition, and the ECG module's start runs in
     * that scope.
     */
    suspend fun startAcquisition(): StartAcquisitionResult = tryToStartAcquisition(connectionScope) { scope ->
        if (deviceInfo.protocolVersion == 1) {
            logger.i { "Incardio (Legacy) with protocol version 1 has a bug: The acquisition needs to be started twice" }
            // The outcome of this first start is not acted on, and StopAcquisition is sent whether
            // or not PrepareSendEcg arrived.
            val result = interactor.sendAndWaitForResponse( StartAcquisition(emptyList()), { it is PrepareSendEcg} , retries = 1, timeoutMillis = 1000)
            if( result.isSuccess ) result.getOrThrow().message as PrepareSendEcg
            interactor.sendAndCheckAckOrNack(StopAcquisition(emptyList()))
            logger.i { "Stopping acquisition, preparing to restart it (incardio bug)" }
        }
        // Runs for every protocol version; on version 1 it is the second start.
        ecgModule.startAcquisition(scope)
    }

    override suspend fun stopAcquisition() {
        ecgModule.stopAcquisition()
    }

    /**
     * ECG data, type, sampling rate and lost-sample counts all come straight from ecgModule.
     */
    override fun ecgStream(): Flow<EcgData> = ecgModule.ecgStream()

    override val ecgDataType: EcgDataType
        get() = ecgModule.ecgDataType

    override val ecgSamplingRate: StateFlow<Float>
        get() = ecgModule.ecgSamplingRate

    override val ecgLostSamples: StateFlow<Int>
        get() = ecgModule.ecgLostSamples

    /**
     * Battery readings come from the module that was initialized during the connection process.
     */
    override fun batteryStream(): Flow<BatteryInfo> = batteryModule.batteryStream()

    override suspend fun getBatteryInfo(): Result<BatteryInfo> = batteryModule.getBatteryInfo()

    override suspend fun getRawBatteryInfo(): Result<ShortArray> = batteryModule.getRawBatteryInfo()

    override suspend fun goToBootloaderMode(): Result<Boolean> = bootloaderModule.goToBootloaderMode()
}
