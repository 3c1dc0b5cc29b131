/*
 * Holter device that streams three-lead ECG through an XYZ-typed ECG module sharing one Interactor
 * with a pinger module. Connecting needs no device-specific handshake. Acquisition starts local
 * ECG conversion, then asks the device to start and expects an acknowledgement. Stopping reverses
 * that order: conversion ends first, then StopAll is sent.
 */
package vet.inpulse.miroza.core.device.types

import kotlinx.coroutines.CoroutineScope

import vet.inpulse.miroza.core.device.data.EcgDataType
import vet.inpulse.miroza.core.device.data.StartAcquisitionResult
import vet.inpulse.miroza.core.device.module.EcgModule
import vet.inpulse.miroza.core.device.module.PingerModule
import vet.inpulse.miroza.core.device.module.impl.PingerModuleImpl
import vet.inpulse.miroza.core.device.module.impl.ecg.NewEcgModuleImpl
import vet.inpulse.miroza.core.io.engine.CommunicationEngine
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.StateSnapshot
import vet.inpulse.miroza.core.protocol.message.EcgGain
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate
import vet.inpulse.miroza.core.protocol.message.ModuleConfig
import vet.inpulse.miroza.core.protocol.message.StartAcquisition
import vet.inpulse.miroza.core.protocol.message.StopAll
import vet.inpulse.shared.utils.isSuccessAndTrue

/**
 * The default interactor wraps the engine, and both default modules reuse that same interactor;
 * EcgModule calls are delegated to ecgModule.
 */
class HolterV1(
    deviceInfo: DeviceInfo,
    stateSnapshot: StateSnapshot?,
    engine: CommunicationEngine,
    interfaceInfo: DeviceInterfaceInfo,
    override val interactor: Interactor = Interactor(engine),
    private val pingerModule: PingerModule = PingerModuleImpl(interactor = interactor),
    private val ecgModule: NewEcgModuleImpl = NewEcgModuleImpl(interactor = interactor, ecgDataType = EcgDataType.XYZ),
) : Device(deviceInfo, stateSnapshot, engine, interfaceInfo), EcgModule by ecgModule {

    override suspend fun stopAcquisition() {
        ecgModule.stopConvertingData()
        interactor.sendAndCheckAckOrNack(StopAll)
    }

    /**
     * connect() returns this value, so once the engine has started the connection counts as
     * established with no extra setup.
     */
    override suspend fun executeConnectionProcess(scope: CoroutineScope): Boolean {
        return true
    }

    /**
     * connectionScope is null until connect() succeeds and again after disconnect(), and it is
     * passed here as it stands.
     */
    suspend fun startAcquisition(): StartAcquisitionResult = tryToStartAcquisition(connectionScope) { coroutineScope ->
        val config = ModuleConfig.Ecg(EcgSamplingRate.Hz500, EcgGain.Gain1)
        ecgModule.startConvertingEcgData(coroutineScope, config)
        val ack = interactor.sendAndCheckAckOrNack(StartAcquisition(listOf(config)))
        // ack is a Result: a failure or a false value (a nack) makes error() throw
        // IllegalStateException, carrying the failure's exception or "Received nack".
        if (!ack.isSuccessAndTrue()) {
            error("ACK was not received on StartAcquisition message: ${ack.exceptionOrNull() ?: "Received nack"}")
        }
    }
}
