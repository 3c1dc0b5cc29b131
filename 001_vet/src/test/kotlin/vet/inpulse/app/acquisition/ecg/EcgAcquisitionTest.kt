package vet.inpulse.app.acquisition.ecg

import androidx.compose.ui.unit.Density
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.utils.DevicesHolder
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.testing.AppTestEnvironment
import vet.inpulse.app.testing.StartedEcgAcquisition
import vet.inpulse.app.testing.signInToClinic
import vet.inpulse.app.testing.startEcgOnTheBoundVirtualMonitor
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed
import vet.inpulse.signalstore.SignalStore

/**
 * J4: ECG record -> start acquisition -> the acquisition window finds the bound virtual monitor ->
 * live ECG with its gain, paper speed, leads, pause and recording -> finish; the recorded ECG is in
 * the record's signal store and the record shows it has data.
 */
class EcgAcquisitionTest {
    /**
     * Each test gets its own program environment, closed after the test by stop().
     */
    private val program = AppTestEnvironment()
    private val db get() = program.koin.get<ClientDataRepository>()

    @AfterTest
    fun stop() = program.close()

    /** A new ECG record of the signed-in clinic, its acquisition started on the bound virtual monitor. */
    private suspend fun CoroutineScope.startOnTheBoundVirtualMonitor(id: Uuid): StartedEcgAcquisition {
        program.signInToClinic()
        val profile = EcgRecordProfileViewModel(id)
        profile.load(null)
        profile.changeRefCode("ECG-J4")
        return program.startEcgOnTheBoundVirtualMonitor(this, profile)
    }

    @Test
    fun anEcgOnTheBoundVirtualMonitorIsShownControlledRecordedAndSavedInTheRecord() = runBlocking<Unit> {
        val id = Uuid.random()
        val started = startOnTheBoundVirtualMonitor(id)
        val ref = started.ref
        val ecg = started.ecg
        val acquisition = started.acquisition
        val service = program.koin.get<AcquisitionService>()
        assertTrue(acquisition.isSimulation.value)

        // Live waveform: the chart buffers of the shown leads (D1, D2, D3 first) fill up.
        assertEquals(EcgLead.getBipolars(), ecg.selectedEcgLeads.value)
        // Polls every 100 ms until any shown lead's buffer holds data; the 10 s cap turns a dead
        // stream into a failure.
        withTimeout(10.seconds) { while (ecg.selectedEcgChartData.value.sumOf { it.data.totalData } == 0) delay(100) }
        assertEquals(3, ecg.selectedEcgChartData.value.size)

        // Paper speed: a chart 180 mm high and 360 mm wide holds 7.2 s at 50 mm/s, twice as much at 25.
        acquisition.updateKrafiksWaveformViewInfo(SizeAndDensity(1800, 900, Density(1f)))
        // The buffers are resized after the view info changes, so the test waits for the new size
        // instead of reading it at once.
        withTimeout(5.seconds) { while (ecg.selectedEcgChartData.value.first().data.maxSize != 3600) delay(50) }
        ecg.changeEcgSpeed(EcgSpeed.SPEED_25)
        withTimeout(5.seconds) { while (ecg.selectedEcgChartData.value.first().data.maxSize != 7200) delay(50) }
        ecg.changeEcgGain(EcgGain.GAIN_20)
        assertEquals(EcgGain.GAIN_20, ecg.ecgGain.value)

        // Leads: D2 and aVR only.
        ecg.setSelectedLeads(setOf(EcgLead.D2, EcgLead.aVR))
        // The new lead set reaches the chart data later, so the test waits for two buffers.
        withTimeout(5.seconds) { ecg.selectedEcgChartData.first { it.size == 2 } }
        // Unselecting everything is refused: at least one lead stays shown.
        ecg.setSelectedLeads(emptySet())
        assertEquals(setOf(EcgLead.D2, EcgLead.aVR), ecg.selectedEcgLeads.value)

        // Pause freezes the chart; play resumes it.
        ecg.isPlaying.value = false
        // The wait lets samples already on their way land before the frozen count is read; the
        // count must then stay the same for 500 ms.
        delay(300)
        val frozen = ecg.selectedEcgChartData.value.first().data.totalData
        delay(500)
        assertEquals(frozen, ecg.selectedEcgChartData.value.first().data.totalData)
        ecg.isPlaying.value = true
        // Resuming shows up as the count moving past the frozen value.
        withTimeout(5.seconds) { while (ecg.selectedEcgChartData.value.first().data.totalData == frozen) delay(50) }

        // Record, then stop recording.
        withTimeout(10.seconds) { acquisition.canRecord.first { it } }
        ecg.startSavingForwardEcg()
        withTimeout(10.seconds) { ecg.ecgRecordingState.first { it == RecordingState.RECORDING_FORWARD } }
        // The recorded time is an "mm:ss" string; comparing it as text with "00:03" only works
        // while it stays zero-padded and fixed-width.
        withTimeout(20.seconds) { ecg.totalEcgRecordedTime.first { it >= "00:03" } }
        ecg.stopSavingForwardEcg()
        withTimeout(10.seconds) { ecg.ecgRecordingState.first { it == RecordingState.IDLE } }

        // Finish: the window closes the acquisition and the record keeps the ECG.
        service.finishAcquisition(ref)
        withTimeout(20.seconds) { service.currentAcquisitions.first { ref !in it } }
        // runBlocking waits for its children, and the collectors started on this scope during
        // setup would keep it open.
        coroutineContext.cancelChildren()
        // The record's end is written after the acquisition closes, so it is polled for.
        withTimeout(20.seconds) { while (db.observeRecord(id).first()?.dateEndEpoch == null) delay(200) }
        SignalStore.open(SignalStore.toStoreName(id), db.recordDataFolder).use { store ->
            assertNotNull(store.loadRecord(id.toString()))
            val waveform = store.listEcgWaveformsFromRecord(id.toString()).single()
            val samples = assertNotNull(store.loadEcgWaveformData(waveform.id))
            // At 500 Hz, 2 s is 1000 samples; this is below the 3 s recorded, leaving a margin.
            assertTrue(samples.first().size >= 2 * 500, "saved ${samples.first().size} samples")
            assertTrue(store.totalEcgRecordedTime(id.toString()) >= 2.seconds)
        }

        // Back in the record: it has data, so the profile offers the analysis.
        val reopened = EcgRecordProfileViewModel(id)
        reopened.load(null)
        withTimeout(10.seconds) { reopened.hasData.first { it } }
    }

    @Test
    fun aLinkDroppedWhileRecordingIsReconnectedToTheSameDeviceAndTheRecordingGoesOn() = runBlocking<Unit> {
        val started = startOnTheBoundVirtualMonitor(Uuid.random())
        val ecg = started.ecg
        val holder = program.koin.get<DevicesHolder>()
        withTimeout(10.seconds) { started.acquisition.canRecord.first { it } }
        ecg.startSavingForwardEcg()
        withTimeout(10.seconds) { ecg.ecgRecordingState.first { it == RecordingState.RECORDING_FORWARD } }

        // The link drops: the acquisition looks for the device with the same MAC again.
        val first = holder.getDeviceOrNull("00:00:00:00:00:07")!!
        first.disconnect()
        // Connecting may pass quicker than a look at the state; the new link is what counts.
        withTimeout(30.seconds) {
            // A different object under the same address is a new link; identity is checked because
            // the Connected state may already be back before it is read.
            while (holder.getDeviceOrNull("00:00:00:00:00:07").let { it == null || it === first } ||
                started.acquisition.connectionState.value !is DeviceConnectionState.Connected) delay(100)
        }
        // The recording that was running goes on by itself.
        withTimeout(10.seconds) { ecg.ecgRecordingState.first { it == RecordingState.RECORDING_FORWARD } }

        ecg.stopSavingForwardEcg()
        program.koin.get<AcquisitionService>().finishAcquisition(started.ref)
        // Cancels the collectors started during setup so runBlocking can return.
        coroutineContext.cancelChildren()
    }

    @Test
    fun anAcquisitionFinishedWithoutRecordingLeavesTheRecordWithoutData() = runBlocking<Unit> {
        val id = Uuid.random()
        val started = startOnTheBoundVirtualMonitor(id)
        withTimeout(10.seconds) { started.acquisition.canRecord.first { it } }
        val service = program.koin.get<AcquisitionService>()
        service.finishAcquisition(started.ref)
        withTimeout(20.seconds) { service.currentAcquisitions.first { started.ref !in it } }
        coroutineContext.cancelChildren()
        // Checking that nothing was written needs a wait, so a late end date would have time to
        // appear.
        delay(500)
        // No end is written and the record still offers an acquisition, not an analysis.
        assertEquals(null, db.observeRecord(id).first()?.dateEndEpoch)
        val reopened = EcgRecordProfileViewModel(id)
        reopened.load(null)
        // As above: the wait gives a wrongly set hasData time to turn true before it is read.
        delay(500)
        assertEquals(false, reopened.hasData.value)
    }
}
