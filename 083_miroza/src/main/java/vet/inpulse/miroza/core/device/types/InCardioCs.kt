/*
 * Models a device whose single Interactor, built from the CommunicationEngine unless one is passed
 * in, is shared by a legacy ECG module and a bootloader module. The ECG module is fixed to the
 * bipolars-with-six-precordials data type. The class exposes both modules' interfaces through
 * Kotlin delegation. The module defaults read the interactor parameter, so they are built after it
 * and get the same instance. Connecting sends ConnectUsb and waits for Connected; starting goes
 * through the inherited tryToStartAcquisition on connectionScope.
 */
package vet.inpulse.miroza.core.device.types

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.StartAcquisitionResult
import vet.inpulse.miroza.core.device.module.BootloaderModule
import vet.inpulse.miroza.core.device.module.EcgModule
import vet.inpulse.miroza.core.device.module.impl.BootloaderModuleImpl
import vet.inpulse.miroza.core.device.module.impl.ecg.LegacyEcgModuleImpl
import vet.inpulse.miroza.core.io.engine.CommunicationEngine
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.StateSnapshot
import vet.inpulse.miroza.core.protocol.message.ConnectUsb
import vet.inpulse.miroza.core.protocol.message.Connected

/**
 * Representation of packet sending and receiving device.
 */
class InCardioCs internal constructor(
    deviceInfo: DeviceInfo,
    deviceState: StateSnapshot?,
    engine: CommunicationEngine,
    interfaceInfo: DeviceInterfaceInfo,
    /**
     * See [Device.interactor]
     */
    override val interactor: Interactor = Interactor(engine),

    /**
     * See [LegacyEcgModuleImpl]
     */
    private val ecgModule: LegacyEcgModuleImpl = LegacyEcgModuleImpl(
        interactor = interactor,
        ecgDataType = EcgDataType.BIPOLARS_WITH_6_PRECORDIALS
    ),

    /**
     * See [BootloaderModuleImpl]
     */
    private val bootloaderModule: BootloaderModule = BootloaderModuleImpl(interactor)
) : Device(deviceInfo, deviceState, engine, interfaceInfo), EcgModule by ecgModule,
    BootloaderModule by bootloaderModule {
    /**
     * Connection process of a device is sending a ConnectUsb message and waiting
     * for the Connected confirmation message.
     */
    override suspend fun executeConnectionProcess(scope: CoroutineScope): Boolean {
        // Only a Connected message satisfies the predicate, so the cast in map matches whatever
        // response was accepted.
        val connectResult = interactor.sendAndWaitForResponse(
            ConnectUsb,
            { it is Connected },
            2,
            1_000
        ).map { it.message as Connected }

        // The Connected value itself is dropped, so any failed result from the exchange makes this
        // false.
        return connectResult.isSuccess
    }

    /**
     * Stopping skips the tryToStartAcquisition wrapper that starting uses and goes straight to the
     * ECG module.
     */
    override suspend fun stopAcquisition() = ecgModule.stopAcquisition()

    /**
     * Starts acquisition
     */
    @Suppress("unused")
    suspend fun startAcquisition(): StartAcquisitionResult {
        // tryToStartAcquisition decides which scope reaches this lambda, and the ECG module then
        // starts acquiring within that scope.
        return tryToStartAcquisition(connectionScope) { scope ->
            ecgModule.startAcquisition(scope)
        }
    }
}
