/*
 * Models the InCardio V3 device as a Device that forwards each module interface to one
 * implementation object, and every default module is built around the same Interactor made from
 * the engine. Connecting starts only the pinger and battery modules and sets up automatic
 * disconnection after three unanswered pings. An ECG acquisition first starts data conversion in
 * the ECG module and then sends StartAcquisition, and it fails if the device does not acknowledge.
 * Stopping runs the same two steps in reverse, and the disconnect hook always stops before the
 * link goes down.
 */
package vet.inpulse.miroza.core.device.types

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

import okio.FileSystem

import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.StartAcquisitionResult
import vet.inpulse.miroza.core.device.module.BatteryModule
import vet.inpulse.miroza.core.device.module.CustomizationModule
import vet.inpulse.miroza.core.device.module.EcgModule
import vet.inpulse.miroza.core.device.module.OtaModule
import vet.inpulse.miroza.core.device.module.PingerModule
import vet.inpulse.miroza.core.device.module.RgbLedModule
import vet.inpulse.miroza.core.device.module.WifiModule
import vet.inpulse.miroza.core.device.module.impl.CustomizationModuleImpl
import vet.inpulse.miroza.core.device.module.impl.OtaModuleImpl
import vet.inpulse.miroza.core.device.module.impl.PingerModuleImpl
import vet.inpulse.miroza.core.device.module.impl.ProtocolV2BatteryModuleImpl
import vet.inpulse.miroza.core.device.module.impl.RgbLedModuleImpl
import vet.inpulse.miroza.core.device.module.impl.WifiModuleImpl
import vet.inpulse.miroza.core.device.module.impl.ecg.NewEcgModuleImpl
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
 * Urządzenie InCardio V3.
 * Wykorzystuje Delegację do automatycznego przekazywania wywołań do modułów implementacyjnych.
 * Zawiera własne implementacje specyficzne dla sprzętu (np. startAcquisition).
 */
class InCardioV3(
    deviceInfo: DeviceInfo,
    stateSnapshot: StateSnapshot?,
    engine: CommunicationEngine,
    interfaceInfo: DeviceInterfaceInfo,
    override val interactor: Interactor = Interactor(engine),
    private val ecgModule: NewEcgModuleImpl = NewEcgModuleImpl(
        interactor=interactor,
        ecgDataType=EcgDataType.BIPOLARS_WITH_6_PRECORDIALS
    ),
    private val batteryModule: BatteryModule = ProtocolV2BatteryModuleImpl(interactor),
    private val wifiModule: WifiModule = WifiModuleImpl(interactor),
    private val otaModule: OtaModule = OtaModuleImpl(interactor, 2048, false, FileSystem.SYSTEM),
    private val rgbLedModule: RgbLedModule = RgbLedModuleImpl(interactor),
    private val customizationModule: CustomizationModule = CustomizationModuleImpl(interactor),
    private val pingerModule: PingerModule = PingerModuleImpl(interactor),
) : Device(deviceInfo, stateSnapshot, engine, interfaceInfo), EcgModule by ecgModule,
    BatteryModule by batteryModule,
    WifiModule by wifiModule,
    OtaModule by otaModule,
    RgbLedModule by rgbLedModule,
    CustomizationModule by customizationModule,
    PingerModule by pingerModule {

    /**
     * Hook wywoływany przed rozłączeniem urządzenia.
     * Zatrzymuje akwizycję danych przed disconnect.
     */
    override suspend fun executeBeforeDisconnect() {
        super.executeBeforeDisconnect()
        // This runs after the base hook, so StopAll still goes through the interactor before the
        // device is disconnected.
        stopAcquisition()
    }

    suspend fun startAcquisition(config: ModuleConfig.Ecg): StartAcquisitionResult {
        return tryToStartAcquisition(connectionScope) {
            // The ECG converter receives whatever tryToStartAcquisition passes to this block, and
            // it is started before the device is told to begin.
            ecgModule.startConvertingEcgData(it, config)
            val started = interactor.sendAndCheckAckOrNack(
                StartAcquisition(listOf(config))
            )
            // The result must be a success that carries true; a failure result or a success
            // carrying false both count as not started.
            if (!started.isSuccessAndTrue()) {
                // A failed send puts its exception text in the message, while a successful send
                // that returned false ends the message with "Device answered Nack".
                throw IllegalStateException("ACK was not received on StartAcquisition message: ${started.exceptionOrNull() ?: "Device answered Nack"}")
            }

        }
    }

    override suspend fun stopAcquisition() {
        // Conversion stops first, and only then does StopAll go out.
        ecgModule.stopConvertingData()
        // The ACK/NACK reply is not checked, so this method returns normally even when the device
        // answers Nack.
        interactor.sendAndCheckAckOrNack(StopAll)
    }

    override suspend fun initialize(scope: CoroutineScope) {
        // Moduły są inicjalizowane w executeConnectionProcess
    }

    /**
     * No module work happens in initialize, so this method is where the pinger and battery modules
     * start, using the connection's scope.
     */
    override suspend fun executeConnectionProcess(scope: CoroutineScope): Boolean {
        pingerModule.initialize(scope)  // Inicjalizuj moduł pingera
        batteryModule.initialize(scope) // Inicjalizuj moduł baterii

        // Automatyczne odłączanie po 3 nieudanych pingach
        autoDisconnectOnPingLimit(scope, pingerModule, 3)
        // The method returns true once the calls above return, whatever the modules later report.
        return true
    }

    /**
     * This exposes the pinger module's counter, the same one autoDisconnectOnPingLimit compares
     * with 3.
     */
    override val unansweredPings: StateFlow<Int>
        get() = pingerModule.unansweredPings

}
