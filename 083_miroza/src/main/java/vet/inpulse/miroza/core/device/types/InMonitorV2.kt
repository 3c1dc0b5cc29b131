package vet.inpulse.miroza.core.device.types

import kotlinx.coroutines.CoroutineScope
import okio.FileSystem
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.PpgCalibrationControlMode
import vet.inpulse.miroza.core.device.data.StartAcquisitionResult
import vet.inpulse.miroza.core.device.module.BatteryModule
import vet.inpulse.miroza.core.device.module.CapnoModule
import vet.inpulse.miroza.core.device.module.CustomizationModule
import vet.inpulse.miroza.core.device.module.EcgModule
import vet.inpulse.miroza.core.device.module.NibpModule
import vet.inpulse.miroza.core.device.module.OtaModule
import vet.inpulse.miroza.core.device.module.PingerModule
import vet.inpulse.miroza.core.device.module.PpgModule
import vet.inpulse.miroza.core.device.module.RgbLedModule
import vet.inpulse.miroza.core.device.module.TemperatureModule
import vet.inpulse.miroza.core.device.module.WifiModule
import vet.inpulse.miroza.core.device.module.impl.CapnoModuleImpl
import vet.inpulse.miroza.core.device.module.impl.CustomizationModuleImpl
import vet.inpulse.miroza.core.device.module.impl.InMonitorTemperatureModuleImpl
import vet.inpulse.miroza.core.device.module.impl.MonitorBatteryModuleImpl
import vet.inpulse.miroza.core.device.module.impl.NibpModuleImpl
import vet.inpulse.miroza.core.device.module.impl.OtaModuleImpl
import vet.inpulse.miroza.core.device.module.impl.PingerModuleImpl
import vet.inpulse.miroza.core.device.module.impl.RgbLedModuleImpl
import vet.inpulse.miroza.core.device.module.impl.WifiModuleImpl
import vet.inpulse.miroza.core.device.module.impl.ecg.NewEcgModuleImpl
import vet.inpulse.miroza.core.device.module.impl.ppg.NewPpgModuleImpl
import vet.inpulse.miroza.core.io.engine.CommunicationEngine
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.StateSnapshot
import vet.inpulse.miroza.core.protocol.message.ModuleConfig
import vet.inpulse.miroza.core.protocol.message.StartAcquisition
import vet.inpulse.miroza.core.protocol.message.StopAll
import vet.inpulse.shared.utils.isSuccessAndTrue

/**
 * Each module interface is delegated to its instance, so callers use this device directly as an
 * ECG, PPG, NIBP, etc. module. Every default module shares the one interactor built from the
 * engine, so all traffic goes through it.
 */
class InMonitorV2(
    deviceInfo: DeviceInfo,
    stateSnapshot: StateSnapshot?,
    engine: CommunicationEngine,
    interfaceInfo: DeviceInterfaceInfo,
    interactor: Interactor = Interactor(engine),
    private val ecgModule: NewEcgModuleImpl = NewEcgModuleImpl(interactor, EcgDataType.BIPOLARS_WITH_1_PRECORDIAL),
    private val ppgModule: NewPpgModuleImpl = NewPpgModuleImpl(interactor, PpgCalibrationControlMode.FULL_CLIENT),
    private val nibpModule: NibpModule = NibpModuleImpl(interactor),
    private val tempModule: TemperatureModule = InMonitorTemperatureModuleImpl(interactor, false),
    private val capnoModule: CapnoModule = CapnoModuleImpl(interactor),
    private val batteryModule: BatteryModule = MonitorBatteryModuleImpl(interactor),
    private val wifiModule: WifiModule = WifiModuleImpl(interactor),
    private val otaModule: OtaModule = OtaModuleImpl(interactor, 2048, false, FileSystem.SYSTEM),
    private val rgbLedModule: RgbLedModule = RgbLedModuleImpl(interactor),
    private val customizationModule: CustomizationModule = CustomizationModuleImpl(interactor),
    private val pingerModule: PingerModule = PingerModuleImpl(interactor)
) : Device(
    deviceInfo,
    stateSnapshot,
    engine,
    interfaceInfo
), EcgModule by ecgModule,
    PpgModule by ppgModule,
    NibpModule by nibpModule,
    TemperatureModule by tempModule,
    CapnoModule by capnoModule,
    BatteryModule by batteryModule,
    WifiModule by wifiModule,
    OtaModule by otaModule,
    RgbLedModule by rgbLedModule,
    CustomizationModule by customizationModule,
    PingerModule by pingerModule {

    // The constructor parameter is exposed as the override so Device and the modules talk through
    // the same Interactor.
    override val interactor: Interactor = interactor

    // Modules are initialized in executeConnectionProcess instead.
    override suspend fun initialize(scope: CoroutineScope) {
    }

    // Only NIBP, temperature, capno, battery, wifi and pinger modules are initialized here. ECG,
    // PPG, OTA, RGB LED and customization are not; ECG and PPG do their work through the
    // converters started in startAcquisition.
    override suspend fun executeConnectionProcess(scope: CoroutineScope): Boolean {
        // Initialize NIBP Device Module.
        nibpModule.initialize(scope)

        //Executes initialize fnc from Module Implementation.
        tempModule.initialize(scope)

        //Executes initialize fun from Module Implementation
        capnoModule.initialize(scope)

        //Executes initialize fun from Module Implementation
        batteryModule.initialize(scope)

        //Executes initialize fun from Module Implementation
        wifiModule.initialize(scope)

        //Executes initialize fun from Module Implementation
        pingerModule.initialize(scope)

        // Always reports success; a failure in any initialize call surfaces as an exception, not
        // as false.
        return true
    }

    /**
     * Extension function to find a Module config of the same Type. If more module configs
     * of the same Type in the list, the first occurrence is being returned. Returns null
     * if there is none.
     */
    private inline fun <reified T : ModuleConfig> List<ModuleConfig>.firstOfType(): T? {
        // Returns null when the list is empty or holds no T.
        return this.filterIsInstance<T>().firstOrNull()
    }

    /**
     * Starts InMonitor device front-end acquisition for the given modules.
     *
     * @param modules List of [ModuleConfig] of the modules to acquire.
     * @return [StartAcquisitionResult] of the start attempt.
     */
    suspend fun startAcquisition(modules: List<ModuleConfig>): StartAcquisitionResult {
        // The block runs inside tryToStartAcquisition on connectionScope, so the converters
        // outlive this call and end only when stopAcquisition stops them.
        return tryToStartAcquisition(connectionScope) { scope ->
            // Get Module acquisition configurations
            val ecgConfig = modules.firstOfType<ModuleConfig.Ecg>()
            // Only the first config of each type is used to start a converter, but the full list,
            // duplicates included, still goes to the device in StartAcquisition.
            val ppgConfig = modules.firstOfType<ModuleConfig.Ppg>()

            // ECG Module
            // If there's a config, start the converter.
            ecgConfig?.let { config -> ecgModule.startConvertingEcgData(scope, config) }

            // PPG Module
            // If there's a config, start the converter.
            ppgConfig?.let { config -> ppgModule.startConvertingSamples(scope, config) }

            // Construct Message.
            val acquisitionMessage = StartAcquisition(modules)

            // Send and wait for ACK on Message.
            val result = interactor.sendAndCheckAckOrNack(acquisitionMessage)

            // Check if the ACK was received. Raise exception otherwise.
            if (!result.isSuccessAndTrue()) error("ACK was not received on StartAcquisition message: ${result.exceptionOrNull() ?: "Device answered Nack"}")
        }
    }

    // Acquisition is stopped before disconnecting so converters are not left running and the
    // device stops streaming.
    override suspend fun executeBeforeDisconnect() {
        // Stop all acquisitions.
        stopAcquisition()
    }

    /**
     * Stops all data acquisition on an InMonitor device.
     */
    override suspend fun stopAcquisition() {
        // Stops the ECG and PPG data converters.
        ecgModule.stopConvertingData()
        // Converters are stopped before StopAll is sent, and the StopAll ACK result is ignored, so
        // the local state is stopped even when the device does not answer.
        ppgModule.stopConvertingData()

        // Send Stop All message.
        interactor.sendAndCheckAckOrNack(StopAll)
    }
}
