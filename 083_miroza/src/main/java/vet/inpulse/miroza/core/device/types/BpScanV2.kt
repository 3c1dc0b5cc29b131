/*
 * Models a blood-pressure scanning device as a Device whose module interfaces are each forwarded,
 * by Kotlin class delegation, to a separate module object. By default every module is built on one
 * shared Interactor wrapping the communication engine, so all modules talk to the device over the
 * same channel. The connection process starts five of the modules and then arms automatic
 * disconnection driven by the pinger, while stopping acquisition sends a single StopAll command.
 */
package vet.inpulse.miroza.core.device.types

import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import vet.inpulse.miroza.core.device.module.BatteryModule
import vet.inpulse.miroza.core.device.module.ButtonHandlerModule
import vet.inpulse.miroza.core.device.module.CustomizationModule
import vet.inpulse.miroza.core.device.module.NibpModule
import vet.inpulse.miroza.core.device.module.OtaModule
import vet.inpulse.miroza.core.device.module.PingerModule
import vet.inpulse.miroza.core.device.module.RgbLedModule
import vet.inpulse.miroza.core.device.module.WifiModule
import vet.inpulse.miroza.core.device.module.impl.ButtonHandlerModuleImpl
import vet.inpulse.miroza.core.device.module.impl.CustomizationModuleImpl
import vet.inpulse.miroza.core.device.module.impl.MonitorBatteryModuleImpl
import vet.inpulse.miroza.core.device.module.impl.NibpModuleImpl
import vet.inpulse.miroza.core.device.module.impl.OtaModuleImpl
import vet.inpulse.miroza.core.device.module.impl.PingerModuleImpl
import vet.inpulse.miroza.core.device.module.impl.RgbLedModuleImpl
import vet.inpulse.miroza.core.device.module.impl.WifiModuleImpl
import vet.inpulse.miroza.core.io.engine.CommunicationEngine
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.StateSnapshot
import vet.inpulse.miroza.core.protocol.message.StopAll

/**
 * Default arguments are evaluated in declaration order, so interactor must come before the modules
 * whose defaults use it. Passing only a custom interactor still makes every default module use it,
 * while any module can be replaced individually.
 */
class BpScanV2 internal constructor(
    deviceInfo: DeviceInfo,
    stateSnapshot: StateSnapshot?,
    engine: CommunicationEngine,
    interfaceInfo: DeviceInterfaceInfo,
    override val interactor: Interactor = Interactor(engine),
    private val buttonHandler: ButtonHandlerModule = ButtonHandlerModuleImpl(interactor),
    private val nibpModule: NibpModule = NibpModuleImpl(interactor),
    private val batteryModule: BatteryModule = MonitorBatteryModuleImpl(interactor),
    private val wifiModule: WifiModule = WifiModuleImpl(interactor),
    private val otaModule: OtaModule = OtaModuleImpl(interactor, 2048, false, FileSystem.SYSTEM),
    private val rgbLedModule: RgbLedModule = RgbLedModuleImpl(interactor),
    private val customizationModule: CustomizationModule = CustomizationModuleImpl(interactor),
    private val pingerModule: PingerModule = PingerModuleImpl(interactor),
) : Device(deviceInfo, stateSnapshot, engine, interfaceInfo),
    ButtonHandlerModule by buttonHandler,
    NibpModule by nibpModule,
    BatteryModule by batteryModule,
    WifiModule by wifiModule,
    OtaModule by otaModule,
    RgbLedModule by rgbLedModule,
    CustomizationModule by customizationModule,
    PingerModule by pingerModule {

    /**
     * Nothing is prepared here, because module startup happens in executeConnectionProcess.
     */
    override suspend fun initialize(scope: CoroutineScope) {
        // NOP
    }

    /**
     * The pinger is initialized before autoDisconnectOnPingLimit watches it. An exception from any
     * initialize call propagates, and no later step runs. If every step completes, the result is
     * true.
     */
    override suspend fun executeConnectionProcess(scope: CoroutineScope): Boolean {
        buttonHandler.initialize(scope)
        pingerModule.initialize(scope)
        nibpModule.initialize(scope)
        batteryModule.initialize(scope)
        wifiModule.initialize(scope)

        //disconnect if no pong after 3 pings
        autoDisconnectOnPingLimit(
            scope = scope,
            module = pingerModule,
            unansweredLimit = 3
        )
        return true
    }

    override suspend fun stopAcquisition() {
        // Goes through the same interactor the modules share and waits for the device's ack or
        // nack.
        interactor.sendAndCheckAckOrNack(StopAll)
    }
}
