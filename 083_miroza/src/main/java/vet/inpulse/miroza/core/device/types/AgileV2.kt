/*
 * AgileV2 is a Device whose ECG, RGB LED, customization and OTA interfaces are delegated to module
 * objects that, by default, all share one Interactor built on the engine. Connecting starts a
 * pinger and arms an automatic disconnect after three unanswered pings. Starting acquisition
 * starts local ECG conversion, requests acquisition from the device, requires an ack, and then
 * switches the pads off. Stopping reverses this: local conversion stops first, then StopAll is
 * sent, and the same stop runs before every disconnect.
 */
package vet.inpulse.miroza.core.device.types

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

import okio.FileSystem
import okio.Path

import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.data.EcgData
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.PersistenceKey
import vet.inpulse.miroza.core.device.data.PersistenceValue
import vet.inpulse.miroza.core.device.data.StartAcquisitionResult
import vet.inpulse.miroza.core.device.firmware.OtaStatus
import vet.inpulse.miroza.core.device.module.CustomizationModule
import vet.inpulse.miroza.core.device.module.EcgModule
import vet.inpulse.miroza.core.device.module.EcgTouchingPadsModule
import vet.inpulse.miroza.core.device.module.OtaModule
import vet.inpulse.miroza.core.device.module.PingerModule
import vet.inpulse.miroza.core.device.module.RgbLedModule
import vet.inpulse.miroza.core.device.module.impl.CustomizationModuleImpl
import vet.inpulse.miroza.core.device.module.impl.OtaModuleImpl
import vet.inpulse.miroza.core.device.module.impl.PingerModuleImpl
import vet.inpulse.miroza.core.device.module.impl.RgbLedModuleImpl
import vet.inpulse.miroza.core.device.module.impl.ecg.NewEcgModuleImpl
import vet.inpulse.miroza.core.io.engine.CommunicationEngine
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.StateSnapshot
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.core.protocol.message.EcgGain
import vet.inpulse.miroza.core.protocol.message.EcgGetPadsStatus
import vet.inpulse.miroza.core.protocol.message.EcgPadsControl
import vet.inpulse.miroza.core.protocol.message.EcgPadsStatus
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate
import vet.inpulse.miroza.core.protocol.message.ModuleConfig
import vet.inpulse.miroza.core.protocol.message.StartAcquisition
import vet.inpulse.miroza.core.protocol.message.StopAll
import vet.inpulse.miroza.core.util.RgbLedCmd
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.isSuccessAndTrue

/**
 * Callers may inject any module; the defaults reuse the interactor parameter, so ecgModule,
 * rgbLedModule, customizationModule, otaModule and pingerModule talk through the same Interactor.
 */
@Suppress("ConstructorParameterNaming")
class AgileV2 constructor(
    deviceInfo: DeviceInfo,
    stateSnapshot: StateSnapshot?,
    engine: CommunicationEngine,
    interfaceInfo: DeviceInterfaceInfo,
    override val interactor: Interactor = Interactor(engine),
    private val ecgModule: NewEcgModuleImpl = NewEcgModuleImpl(interactor, EcgDataType.BIPOLARS_WITH_PAD),
    private val rgbLedModule: RgbLedModule = RgbLedModuleImpl(interactor),
    private val customizationModule: CustomizationModule = CustomizationModuleImpl(interactor, true),
    private val otaModule: OtaModule = OtaModuleImpl(interactor, 2048, false, FileSystem.SYSTEM),
    private val pingerModule: PingerModule = PingerModuleImpl(interactor),
) : Device(deviceInfo, stateSnapshot, engine, interfaceInfo),
    EcgModule by ecgModule,
    RgbLedModule by rgbLedModule,
    CustomizationModule by customizationModule,
    OtaModule by otaModule,
    EcgTouchingPadsModule {

    /**
     * Reuses stopAcquisition so local conversion ends and StopAll is sent while the link is still
     * up.
     */
    override suspend fun executeBeforeDisconnect() {
        stopAcquisition()
    }

    override suspend fun executeConnectionProcess(scope: CoroutineScope): Boolean {
        pingerModule.initialize(scope)
        // With unansweredLimit = 3, the third consecutive unanswered ping triggers the disconnect;
        // the method then reports success without waiting for any reply.
        autoDisconnectOnPingLimit(scope, pingerModule, unansweredLimit = 3)
        return true
    }

    private val logger = mirozaLogModule.getLogger(this::class)

    /**
     * The result is the ack/nack outcome of EcgPadsControl; the also block only logs it and
     * returns it unchanged.
     */
    override suspend fun setPadsActive(active: Boolean): Result<Boolean> =
        interactor.sendAndCheckAckOrNack(EcgPadsControl(active))
            .also {
                logger.d { "setPadsActive (active? $active) -----> ${it.toString()}" }
            }

    /**
     * The response is cast straight to EcgPadsStatus, the only message type the predicate lets
     * through; a missing reply ends up as a failed Result.
     */
    suspend fun isPadActive(): Result<Boolean> =
        interactor.sendAndWaitForResponse(EcgGetPadsStatus, { it is EcgPadsStatus }).map { it.message as EcgPadsStatus }
            .map { it.padIsOn }

    suspend fun startAcquisition(): StartAcquisitionResult =
        tryToStartAcquisition(connectionScope) {
            // The single fixed configuration is 500 Hz at gain 1, and the same object goes to both
            // the converter and StartAcquisition so they agree on format.
            val config = ModuleConfig.Ecg(EcgSamplingRate.Hz500, EcgGain.Gain1)
            // Conversion is set up before the start request is sent, so it is already running when
            // the device acknowledges.
            ecgModule.startConvertingEcgData(it, config)
            val started = interactor.sendAndCheckAckOrNack(
                StartAcquisition(listOf(config))
            )
            // check throws IllegalStateException on either a failed Result or a nack; the message
            // carries the exception when there is one, otherwise "Received nack".
            check(started.isSuccessAndTrue()) {
                val errorDetail = started.exceptionOrNull() ?: "Received nack"
                "ACK was not received on StartAcquisition message: $errorDetail"
            }

            // Pads are switched off only after the start was acknowledged, and a failure here
            // throws just like a missing ack.
            check(setPadsActive(false).isSuccessAndTrue()) {
                "Failed to turn off Agile Pads during start acquisition process"
            }
        }

    override suspend fun stopAcquisition() {
        ecgModule.stopConvertingData()
        // The ack or nack for StopAll is not inspected, so a failed stop is silent here.
        interactor.sendAndCheckAckOrNack(StopAll)
    }
}
