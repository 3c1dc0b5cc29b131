/*
 * Models a monitor whose ECG, PPG, temperature, NIBP, battery, bootloader and pinger interfaces
 * are delegated to module objects, each built by default on one shared Interactor that wraps the
 * engine. Connecting sends Connect and, only after it is acknowledged, initializes the NIBP,
 * temperature, battery and pinger modules and arms auto-disconnect on unanswered pings. Starting
 * acquisition first turns on ECG/PPG sample conversion, then runs the selected module start checks
 * concurrently and fails if any reports false. Stopping reverses this: conversion stops, then
 * StopAll is sent.
 */
package vet.inpulse.miroza.core.device.types

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.miroza.core.device.data.BatteryInfo
import vet.inpulse.miroza.core.device.data.EcgData
import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.NibpData
import vet.inpulse.miroza.core.device.data.PpgCalibrationControlMode
import vet.inpulse.miroza.core.device.data.PpgCalibrationParameters
import vet.inpulse.miroza.core.device.data.PpgData
import vet.inpulse.miroza.core.device.data.PpgDiagnosis
import vet.inpulse.miroza.core.device.data.PpgState
import vet.inpulse.miroza.core.device.data.StartAcquisitionResult
import vet.inpulse.miroza.core.device.data.TemperatureData
import vet.inpulse.miroza.core.device.module.BatteryModule
import vet.inpulse.miroza.core.device.module.BootloaderModule
import vet.inpulse.miroza.core.device.module.EcgModule
import vet.inpulse.miroza.core.device.module.NibpModule
import vet.inpulse.miroza.core.device.module.PingerModule
import vet.inpulse.miroza.core.device.module.PpgModule
import vet.inpulse.miroza.core.device.module.TemperatureModule
import vet.inpulse.miroza.core.device.module.impl.BootloaderModuleImpl
import vet.inpulse.miroza.core.device.module.impl.InMonitorTemperatureModuleImpl
import vet.inpulse.miroza.core.device.module.impl.MonitorBatteryModuleImpl
import vet.inpulse.miroza.core.device.module.impl.NibpModuleImpl
import vet.inpulse.miroza.core.device.module.impl.PingerModuleImpl
import vet.inpulse.miroza.core.device.module.impl.ecg.EcgPpgModuleForInMonitorBasic
import vet.inpulse.miroza.core.io.engine.CommunicationEngine
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.StateSnapshot
import vet.inpulse.miroza.core.protocol.message.Connect
import vet.inpulse.miroza.core.protocol.message.StopAll
import vet.inpulse.shared.models.NibpProcedureRequest
import vet.inpulse.shared.utils.isSuccessAndTrue

/**
 * Basic monitor that has: ECG-PPG probe
 */
class InMonitorBasic(
    deviceInfo: DeviceInfo,
    stateSnapshot: StateSnapshot?,
    engine: CommunicationEngine,
    interfaceInfo: DeviceInterfaceInfo,
    ppgCalibrationControlMode: PpgCalibrationControlMode,
    val useAutomaticTemperatureCoefficient: Boolean,
    override val interactor: Interactor = Interactor(engine),
    private val ecgPpgModule: EcgPpgModuleForInMonitorBasic = EcgPpgModuleForInMonitorBasic(
        interactor = interactor,
        ppgCalibrationControlMode = ppgCalibrationControlMode,
    ),
    private val tempModule: TemperatureModule = InMonitorTemperatureModuleImpl(
        interactor = interactor,
        useAutomaticTemperatureCoefficient = useAutomaticTemperatureCoefficient,
    ),
    private val nibpModule: NibpModule = NibpModuleImpl(interactor),
    private val batteryModule: BatteryModule = MonitorBatteryModuleImpl(interactor),
    private val bootloaderModule: BootloaderModule = BootloaderModuleImpl(interactor),
    private val pingerModule: PingerModule = PingerModuleImpl(interactor, 300L),
) : Device(
    deviceInfo = deviceInfo,
    stateSnapshot = stateSnapshot,
    engine = engine,
    interfaceInfo = interfaceInfo
), EcgModule by ecgPpgModule, PpgModule by ecgPpgModule, TemperatureModule by tempModule,
    NibpModule by nibpModule, BatteryModule by batteryModule, BootloaderModule by bootloaderModule,
    PingerModule by pingerModule {


    /**
     * Left empty because per-module initialization happens in executeConnectionProcess, once the
     * Connect handshake has succeeded.
     */
    override suspend fun initialize(scope: CoroutineScope) {
        // Nothing to initialize at the device level
    }

    /**
     * Returns true only when Connect is acknowledged; a NACK or failed send yields false and
     * leaves every module uninitialized.
     */
    override suspend fun executeConnectionProcess(scope: CoroutineScope): Boolean {
        // send connect
        return interactor.sendAndCheckAckOrNack(
            Connect,
            2,
        ).isSuccessAndTrue().also {
            // This return is a non-local return out of the inline also block, so
            // executeConnectionProcess returns false before any module is touched; otherwise also
            // hands back the true value unchanged.
            if (!it) return false
            // Modules are initialized one after another in this order, each with the connection
            // scope.
            nibpModule.initialize(scope)
            tempModule.initialize(scope)
            batteryModule.initialize(scope)
            pingerModule.initialize(scope)
            // Called after the pinger module is initialized, with a limit of 10 unanswered pings.
            autoDisconnectOnPingLimit(
                scope = scope,
                module = pingerModule,
                unansweredLimit = 10
            )
        }
    }

    /**
     * Start acquisitions of the selected modules.
     * it also starts the streams (converting samples)
     */
    suspend fun startAcquisition(
        ecgPpg: Boolean = true,
        temperature: Boolean = true
    ): StartAcquisitionResult {
        return tryToStartAcquisition(connectionScope) { scope ->
            ecgPpgModule.startConvertingSamples(scope)
            // Each selected module start runs as its own async job in the given scope, so ECG/PPG
            // and temperature starts proceed in parallel.
            val jobs = mutableListOf<Deferred<Boolean>>()
            if (ecgPpg) {
                jobs.add(scope.async {
                    checkEcgPpgStart(scope)
                })
            }
            if (temperature) {
                jobs.add(scope.async {
                    checkTempStart(scope)
                })
            }
            // With both flags false the list is empty, awaitAll returns an empty list and all { it
            // } is true, so the check passes.
            val results = jobs.awaitAll()
            // For example, results [true, false] fail here and throw IllegalStateException with
            // that list in the message.
            check(results.all { it }) { "could not start all modules. results: $results" }
        }
    }

    /**
     * Conversion stops before StopAll is sent; the acknowledgement result of StopAll is discarded.
     */
    override suspend fun stopAcquisition() {
        ecgPpgModule.stopConvertingSamples()
        interactor.sendAndCheckAckOrNack(
            message = StopAll,
        )
    }
}
