package vet.inpulse.app.acquisition.monitor

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorAcquisitionViewModel
import vet.inpulse.app.registration.viewModels.records.anesthetic.AnestheticRecordProfileViewModel
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.services.deviceLocator.DeviceLocatorService
import vet.inpulse.app.testing.AppTestEnvironment
import vet.inpulse.app.testing.signInToClinic
import vet.inpulse.core.acquisition.modules.implementations.ppg.calibration.PpgParametersProvider
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.data.PpgCalibrationParameters
import vet.inpulse.signalstore.SignalStore

/**
 * J5: anaesthetic monitoring with the virtual monitor of experimental mode, from the record profile's
 * "start acquisition" to the data saved in the record.
 */
class MonitorAcquisitionTest {
    private val program = AppTestEnvironment()
    private val db get() = program.koin.get<ClientDataRepository>()

    @AfterTest
    fun stop() = program.close()

    @Test
    fun anAnaestheticMonitoringOnTheVirtualMonitorIsRecordedIntoTheRecord() = runBlocking {
        program.signInToClinic()
        // The PPG calibration parameters the backend publishes reach the user data folder.
        val ppgParameters = program.koin.get<PpgParametersProvider>()
        ppgParameters.synchronize()
        // The published parameters for this device must parse as the V2 format.
        assertIs<PpgCalibrationParameters.V2>(ppgParameters.getPpgCalibrationParameters(DeviceType.INMONITOR_20, 1))

        // Settings -> Experimental mode: the locator offers the virtual monitor.
        program.koin.get<AppPreferences>().setExperimentalMode(true)
        val locator = program.koin.get<DeviceLocatorService>()
        val device = withTimeout(20.seconds) { locator.locateDevice("00:00:00:00:00:07", DeviceType.INMONITOR_20) }

        // Anaesthetic record profile -> save -> start acquisition for a dog.
        val id = Uuid.random()
        val profile = AnestheticRecordProfileViewModel(id)
        profile.load(null)
        // Started undispatched so the collector is already subscribed when save() emits; an
        // emission before subscribing could be missed.
        val saved = async(start = CoroutineStart.UNDISPATCHED) { profile.onSaved.first() }
        profile.save()
        withTimeout(10.seconds) { saved.await() }
        val service = program.koin.get<AcquisitionService>()
        // Subscribed before startAcquisition for the same reason, so the new acquisition for this
        // record is not missed.
        val started = async(start = CoroutineStart.UNDISPATCHED) { service.newAcquisitions.first { it.recordId == id } }
        profile.startAcquisition(KnownSpecies.DOG)
        val ref = withTimeout(10.seconds) { started.await() }

        // The acquisition window's view model; the device picked in the device picker.
        val monitor = program.koin.get<MonitorAcquisitionViewModel> { parametersOf(ref) }
        // The handler for a reference just announced by newAcquisitions is expected to exist.
        service.getAcquisitionHandler(ref)!!.startAcquisition(device)
        withTimeout(20.seconds) { monitor.connectionState.first { it is DeviceConnectionState.Connected } }
        withTimeout(10.seconds) { monitor.canRecord.first { it } }
        // The virtual monitor's ECG reaches the summary chart buffers, and its beats give the heart rate.
        withTimeout(10.seconds) {
            // Polls every 100 ms until a summary chart buffer's cursor has moved.
            while (monitor.summaryEcgChartData.value.values.sumOf { it.data.cursor } == 0) delay(100)
        }
        // The first beats after the start give a rate that settles on the simulated 120 bpm.
        withTimeout(20.seconds) { monitor.ecgBoxState.first { it.bpm.toFloatOrNull()?.let { bpm -> bpm in 115f..125f } == true } }
        val temperature = withTimeout(10.seconds) { monitor.temperatureBoxState.first { it.temp1.toFloatOrNull() != null } }
        // The temperature is compared with a tolerance of 0.2 around 38.5.
        assertEquals(38.5f, temperature.temp1.toFloat(), 0.2f)
        assertEquals("°C", temperature.unitSuffix)

        monitor.startRecording()
        withTimeout(10.seconds) { monitor.recordingState.first { it == RecordingState.RECORDING_FORWARD } }
        // The time next to the record button counts up while recording; the beats are saved every
        // 5 s, so the recording goes on past the first save.
        withTimeout(30.seconds) { monitor.totalRecordedTime.first { it >= "00:08" } }
        monitor.stopRecording()
        withTimeout(10.seconds) { monitor.recordingState.first { it == RecordingState.IDLE } }
        // The recorded time counts what was saved.
        withTimeout(10.seconds) { monitor.totalRecordedTime.first { it >= "00:05" } }

        // Stop: the acquisition ends and the record keeps what was recorded.
        service.finishAcquisition(ref)
        withTimeout(20.seconds) { service.currentAcquisitions.first { ref !in it } }
        // The end date is written after the acquisition leaves the list, so it is polled for.
        withTimeout(20.seconds) { while (db.observeRecord(id).first()?.dateEndEpoch == null) delay(200) }
        val store = SignalStore.open(SignalStore.toStoreName(id), db.recordDataFolder)
        store.use {
            assertNotNull(it.loadRecord(id.toString()))
            assertTrue(it.listEcgPulseWaveformsFromRecord(id.toString()).isNotEmpty())
            val saved = assertNotNull(it.loadFirstAndLastSavedTimestamps(id.toString()))
            // The first and last saved timestamps must be at least 1000 apart, so more than one
            // moment was saved.
            assertTrue(saved.last - saved.first >= 1_000, "saved $saved")
        }
        // Once finished, the handler is gone from the service.
        assertEquals(null, service.getAcquisitionHandler(ref))
    }
}
