/*
 * Agile is a Device that talks to its unit through one Interactor built on the
 * CommunicationEngine. ECG and bootloader calls are delegated to modules that share that
 * Interactor, while connecting, disconnecting and pad switching send protocol messages directly.
 * Starting acquisition runs the ECG module's start on the connection scope and then switches the
 * pads off, failing if that switch is not confirmed.
 */
package vet.inpulse.miroza.core.device.types

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.StartAcquisitionResult
import vet.inpulse.miroza.core.device.module.BootloaderModule
import vet.inpulse.miroza.core.device.module.EcgModule
import vet.inpulse.miroza.core.device.module.EcgTouchingPadsModule
import vet.inpulse.miroza.core.device.module.impl.BootloaderModuleImpl
import vet.inpulse.miroza.core.device.module.impl.ecg.LegacyEcgModuleImpl
import vet.inpulse.miroza.core.io.engine.CommunicationEngine
import vet.inpulse.miroza.core.io.engine.EpochMessage
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.StateSnapshot
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.core.protocol.message.ConnectUsb
import vet.inpulse.miroza.core.protocol.message.Connected
import vet.inpulse.miroza.core.protocol.message.Disconnect
import vet.inpulse.miroza.core.protocol.message.SetChannelsOn
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.utils.isSuccessAndTrue

/**
 * The default modules are built from the interactor parameter, so a custom interactor passed
 * without custom modules still carries all of their traffic.
 */
class Agile(
    deviceInfo: DeviceInfo,
    stateSnapshot: StateSnapshot?,
    engine: CommunicationEngine,
    interfaceInfo: DeviceInterfaceInfo,
    override val interactor: Interactor = Interactor(engine),
    private val ecgModule: LegacyEcgModuleImpl = LegacyEcgModuleImpl(interactor, EcgDataType.BIPOLARS_WITH_PAD),
    private val bootloaderModule: BootloaderModule = BootloaderModuleImpl(interactor)
) : Device(
    deviceInfo = deviceInfo,
    stateSnapshot = stateSnapshot,
    engine = engine,
    interfaceInfo = interfaceInfo
), EcgModule by ecgModule, BootloaderModule by bootloaderModule, EcgTouchingPadsModule {

    private val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)

    override suspend fun executeBeforeDisconnect() {
        // The ack or nack result is ignored, so disconnection goes on whether or not the device
        // confirmed the Disconnect.
        interactor.sendAndCheckAckOrNack(
            Disconnect,
            3
        )
    }

    override suspend fun stopAcquisition() = ecgModule.stopAcquisition()

    override suspend fun executeConnectionProcess(scope: CoroutineScope): Boolean {

        // Waits for the device to answer the USB handshake with a Connected message
        val connectResult: Result<EpochMessage> = interactor.sendAndWaitForResponse(
            ConnectUsb,
            { it is Connected },
            2,
            1000
        )

        // The predicate only accepts Connected messages, so the cast holds, and the result comes
        // down to whether such a reply arrived in time.
        return connectResult.map { it.message as Connected }.isSuccess
    }

    override suspend fun setPadsActive(active: Boolean): Result<Boolean> {
        // The pads and the ECG channels are toggled in opposite directions: active true turns the
        // pads on and the channels off.
        val msg = if (active)
            SetChannelsOn.PAD_ON_CHANNELS_OFF
        else
            SetChannelsOn.PAD_OFF_CHANNELS_ON

        val res = interactor.sendAndCheckAckOrNack(
            message = msg,
        )
        logger.d { "setPadsActive (active? $active) -----> $res" }
        return res
    }

    suspend fun startAcquisition(): StartAcquisitionResult {
        return tryToStartAcquisition(connectionScope) { scope ->
            ecgModule.startAcquisition(scope)

            // This runs after the ECG module has started. A failed or false reply throws, which
            // aborts the start block.
            if (!setPadsActive(false).isSuccessAndTrue()) {
                throw IllegalStateException("Failed to turn off Agile Pads during start acquisition process")
            }
        }
    }
}
