/*
 * Represents a blood-pressure device that exposes its NIBP, battery, bootloader and pinger
 * features by delegating to module objects. By default all four modules share the one Interactor
 * built from the engine. Connecting sends Connect and requires an acknowledgement before the
 * modules start. It then starts an automatic disconnect that fires when pings go unanswered.
 */
package vet.inpulse.miroza.core.device.types

import kotlinx.coroutines.CoroutineScope

import vet.inpulse.miroza.core.device.module.BatteryModule
import vet.inpulse.miroza.core.device.module.BootloaderModule
import vet.inpulse.miroza.core.device.module.NibpModule
import vet.inpulse.miroza.core.device.module.PingerModule
import vet.inpulse.miroza.core.device.module.impl.BootloaderModuleImpl
import vet.inpulse.miroza.core.device.module.impl.MonitorBatteryModuleImpl
import vet.inpulse.miroza.core.device.module.impl.NibpModuleImpl
import vet.inpulse.miroza.core.device.module.impl.PingerModuleImpl
import vet.inpulse.miroza.core.io.engine.CommunicationEngine
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.StateSnapshot
import vet.inpulse.miroza.core.protocol.message.Connect
import vet.inpulse.miroza.core.protocol.message.StopAll
import vet.inpulse.shared.utils.isSuccessAndTrue

class BpScan(
    deviceInfo: DeviceInfo,
    stateSnapshot: StateSnapshot?,
    engine: CommunicationEngine,
    interfaceInfo: DeviceInterfaceInfo,
    override val interactor: Interactor = Interactor(engine),
    private val nibpModule: NibpModule = NibpModuleImpl(interactor),
    private val batteryModule: BatteryModule = MonitorBatteryModuleImpl(interactor),
    private val bootloaderModule: BootloaderModule = BootloaderModuleImpl(interactor),
    private val pingerModule: PingerModule = PingerModuleImpl(interactor)
) : Device(deviceInfo, stateSnapshot, engine, interfaceInfo), NibpModule by nibpModule, BatteryModule by batteryModule, BootloaderModule by bootloaderModule, PingerModule by pingerModule {

    /**
     * Does nothing; module setup happens in executeConnectionProcess once Connect is acknowledged.
     */
    override suspend fun initialize(scope: CoroutineScope) {
    }

    override suspend fun executeConnectionProcess(scope: CoroutineScope): Boolean {
        val connectResult =
            interactor.sendAndCheckAckOrNack(Connect, 2L)
        // Any failure or false result ends the connection attempt before any module is
        // initialized.
        if (!connectResult.isSuccessAndTrue()) return false

        // Only the NIBP, battery and pinger modules are initialized here; the bootloader module is
        // not.
        nibpModule.initialize(scope)
        batteryModule.initialize(scope)
        pingerModule.initialize(scope)

        // Disconnect after 3 unanswered pings
        autoDisconnectOnPingLimit(scope, pingerModule, 3)
        return true
    }

    override suspend fun stopAcquisition() {
        // Sends StopAll through the shared interactor, and its acknowledgement result is not used.
        interactor.sendAndCheckAckOrNack(StopAll)
    }
}
