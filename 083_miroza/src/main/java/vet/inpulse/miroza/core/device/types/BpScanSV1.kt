/*
 * Builds one device type by wrapping a `Device` base around several modules and exposing each
 * module's interface through Kotlin delegation, so callers reach button, NIBP, OTA, LED,
 * customization and pinger features on the device object itself. By default every module is built
 * on one `Interactor` created from the given engine. Connecting starts the button, pinger and NIBP
 * modules on the caller's scope and then arms auto-disconnect. Stopping acquisition sends a single
 * `StopAll` message.
 */
package vet.inpulse.miroza.core.device.types

import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import vet.inpulse.miroza.core.device.module.ButtonHandlerModule
import vet.inpulse.miroza.core.device.module.CustomizationModule
import vet.inpulse.miroza.core.device.module.NibpModule
import vet.inpulse.miroza.core.device.module.OtaModule
import vet.inpulse.miroza.core.device.module.PingerModule
import vet.inpulse.miroza.core.device.module.RgbLedModule
import vet.inpulse.miroza.core.device.module.impl.ButtonHandlerModuleImpl
import vet.inpulse.miroza.core.device.module.impl.CustomizationModuleImpl
import vet.inpulse.miroza.core.device.module.impl.NibpModuleImpl
import vet.inpulse.miroza.core.device.module.impl.OtaModuleImpl
import vet.inpulse.miroza.core.device.module.impl.PingerModuleImpl
import vet.inpulse.miroza.core.device.module.impl.RgbLedModuleImpl
import vet.inpulse.miroza.core.io.engine.CommunicationEngine
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.StateSnapshot
import vet.inpulse.miroza.core.protocol.message.StopAll

/**
 * Default arguments are evaluated in order, so `interactor` exists before the module defaults that
 * use it; passing a module explicitly replaces only that delegate and leaves the others on the
 * shared interactor.
 */
class BpScanSV1(
    deviceInfo: DeviceInfo,
    stateSnapshot: StateSnapshot?,
    engine: CommunicationEngine,
    interfaceInfo: DeviceInterfaceInfo,
    override val interactor: Interactor = Interactor(engine),
    private val buttonHandler: ButtonHandlerModule = ButtonHandlerModuleImpl(interactor),
    private val nibpModule: NibpModule = NibpModuleImpl(interactor),
    private val otaModule: OtaModule = OtaModuleImpl(interactor, 2048, false, FileSystem.SYSTEM),
    private val rgbLedModule: RgbLedModule = RgbLedModuleImpl(interactor),
    private val customizationModule: CustomizationModule = CustomizationModuleImpl(interactor),
    private val pingerModule: PingerModule = PingerModuleImpl(interactor),
) : Device(
    deviceInfo,
    stateSnapshot,
    engine,
    interfaceInfo,
), ButtonHandlerModule by buttonHandler,
    NibpModule by nibpModule,
    OtaModule by otaModule,
    RgbLedModule by rgbLedModule,
    CustomizationModule by customizationModule,
    PingerModule by pingerModule {

    /**
     * Empty: module startup is done in `executeConnectionProcess` instead.
     */
    override suspend fun initialize(scope: CoroutineScope) {

    }

    override suspend fun stopAcquisition() {
        interactor.sendAndCheckAckOrNack(StopAll)
    }

    /**
     * Modules start one after another in this order; the method returns true whenever no step
     * throws.
     */
    override suspend fun executeConnectionProcess(scope: CoroutineScope): Boolean {
        buttonHandler.initialize(scope)
        pingerModule.initialize(scope)
        nibpModule.initialize(scope)

        // Runs after `pingerModule.initialize`, passing that same pinger instance with a limit of
        // 3.
        autoDisconnectOnPingLimit(scope, pingerModule, 3)

        return true
    }
}
