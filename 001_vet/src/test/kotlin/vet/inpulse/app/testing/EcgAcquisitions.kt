/*
 * Test helpers that drive the app through an ECG acquisition on the virtual monitor, taking every
 * service and view model from the environment's Koin container. Each wait follows one order:
 * subscribe to a flow with an UNDISPATCHED async, trigger the action, then await under a timeout,
 * so a missed event fails the test instead of hanging it. recordEcgOnTheBoundVirtualMonitor builds
 * on startEcgOnTheBoundVirtualMonitor. It starts the acquisition, waits until recording is
 * allowed, records forward until the time is reached, stops, finishes, and waits for the
 * acquisition to leave the current list.
 */
package vet.inpulse.app.testing

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.acquisition.ecg.viewModels.EcgAcquisitionViewModel
import vet.inpulse.app.acquisition.shared.screens.RecordAcquisitionEventCollector
import vet.inpulse.app.acquisition.shared.screens.RecordAcquisitionScreen
import vet.inpulse.app.acquisition.shared.viewModels.LocateBoundDeviceViewModel
import vet.inpulse.app.devicePicker.LocateDeviceEventBus
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.acquisition.viewModels.AcquisitionViewModel
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.services.deviceLocator.DeviceLocatorService
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.miroza.core.device.DeviceType

/** An ECG acquisition window connected to its device: the record, the ECG view and the connection. */
class StartedEcgAcquisition(val ref: RecordRef, val ecg: EcgAcquisitionViewModel, val acquisition: AcquisitionViewModel)

/**
 * Settings (experimental mode, the virtual monitor bound as default device) -> the ECG record
 * [profile] saved -> start acquisition for a dog -> the acquisition window (its event collector
 * runs in [scope] until the caller cancels it) locates the bound device and hands it to the record.
 */
suspend fun AppTestEnvironment.startEcgOnTheBoundVirtualMonitor(scope: CoroutineScope, profile: EcgRecordProfileViewModel): StartedEcgAcquisition {
    val preferences = koin.get<AppPreferences>()
    preferences.setExperimentalMode(true)
    val virtual = withTimeout(20.seconds) {
        // The monitor is looked up by a fixed address and type, and the timeout bounds discovery.
        koin.get<DeviceLocatorService>().locateDevice("00:00:00:00:00:07", DeviceType.INMONITOR_20)
    }
    preferences.bindDevice(virtual.deviceInfo)

    /**
     * UNDISPATCHED runs the async up to its first suspension, so first() is already collecting
     * when save() runs and can't miss the signal.
     */
    val saved = scope.async(start = CoroutineStart.UNDISPATCHED) { profile.onSaved.first() }
    profile.save()
    withTimeout(10.seconds) { saved.await() }
    val service = koin.get<AcquisitionService>()
    /**
     * Filtering by recordId keeps an acquisition of some other record from satisfying the wait.
     */
    val started = scope.async(start = CoroutineStart.UNDISPATCHED) { service.newAcquisitions.first { it.recordId == profile.id } }
    profile.startAcquisition(KnownSpecies.DOG)
    val ref = withTimeout(10.seconds) { started.await() }

    val window = RecordAcquisitionScreen(ref)
    /**
     * Launched and not awaited, this collector runs until the caller cancels scope. It is started
     * before startLocating so it is already listening when the device is located.
     */
    scope.launch(start = CoroutineStart.UNDISPATCHED) { RecordAcquisitionEventCollector(koin.get<LocateDeviceEventBus>(), window, service).collect() }
    /**
     * first only returns a value that passed the non-null predicate, so the !! cannot throw.
     */
    val bound = withTimeout(10.seconds) { preferences.boundDevice.first { it != null } }!!
    LocateBoundDeviceViewModel(ref.recordId).startLocating(bound.macAddress, bound.deviceType)

    val ecg = koin.get<EcgAcquisitionViewModel> { parametersOf(ref) }
    val acquisition = service.getAcquisitionViewModel(ref)
    /**
     * The helper returns only once the connection state is Connected, so callers start from a live
     * device.
     */
    withTimeout(20.seconds) { acquisition.connectionState.first { it is DeviceConnectionState.Connected } }
    return StartedEcgAcquisition(ref, ecg, acquisition)
}

/** Records [profile]'s ECG on the bound virtual monitor until [recorded] ("mm:ss") and finishes the acquisition. */
suspend fun AppTestEnvironment.recordEcgOnTheBoundVirtualMonitor(scope: CoroutineScope, profile: EcgRecordProfileViewModel, recorded: String = "00:03") {
    val started = startEcgOnTheBoundVirtualMonitor(scope, profile)
    withTimeout(10.seconds) { started.acquisition.canRecord.first { it } }
    started.ecg.startSavingForwardEcg()
    withTimeout(10.seconds) { started.ecg.ecgRecordingState.first { it == RecordingState.RECORDING_FORWARD } }
    // This is a text comparison that matches time order only because both values are zero-padded
    // "mm:ss" of equal length, e.g. "00:02" < "00:03" <= "00:04".
    withTimeout(20.seconds) { started.ecg.totalEcgRecordedTime.first { it >= recorded } }
    started.ecg.stopSavingForwardEcg()
    // The acquisition is finished only after the forward recording is back to IDLE.
    withTimeout(10.seconds) { started.ecg.ecgRecordingState.first { it == RecordingState.IDLE } }
    val service = koin.get<AcquisitionService>()
    service.finishAcquisition(started.ref)
    // The helper returns only once the ref is absent from currentAcquisitions.
    withTimeout(20.seconds) { service.currentAcquisitions.first { started.ref !in it } }
}
