package vet.inpulse.app.acquisition.nibp

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel
import vet.inpulse.app.shared.acquisition.data.NibpMode
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.nibp.charts.NibpOscillometryChart
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.services.deviceLocator.DeviceLocatorService
import vet.inpulse.app.shared.utils.createNibpOscillometryChartData
import vet.inpulse.app.testing.AppTestEnvironment
import vet.inpulse.app.testing.signInToClinic
import vet.inpulse.core.acquisition.modules.NibpState
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.record_data.BloodPressure
import vet.inpulse.core.models.record_data.BloodPressureIndex
import vet.inpulse.core.models.record_data.BloodPressureIndexes
import vet.inpulse.core.models.record_data.BloodPressures
import vet.inpulse.core.models.record_data.NibpMeasurementSummary
import vet.inpulse.miroza.core.device.DeviceType

/**
 * J6: blood pressure acquisition with the virtual monitor, in automatic mode: the first measurement
 * starts at once, the next one is scheduled, the result is listed and saved in the NIBP record.
 */
class NibpAcquisitionTest {
    private val program = AppTestEnvironment()
    private val db get() = program.koin.get<ClientDataRepository>()

    @AfterTest
    fun stop() = program.close()

    @Test
    fun anAutomaticMeasurementOnTheVirtualMonitorIsListedAndSavedInTheRecord() = runBlocking<Unit> {
        program.signInToClinic()
        program.koin.get<AppPreferences>().setExperimentalMode(true)
        val device = withTimeout(20.seconds) {
            program.koin.get<DeviceLocatorService>().locateDevice("00:00:00:00:00:07", DeviceType.INMONITOR_20)
        }

        // NIBP record profile -> save -> start acquisition for a dog.
        val id = Uuid.random()
        val profile = NibpRecordProfileViewModel(id)
        val saved = async(start = CoroutineStart.UNDISPATCHED) { profile.onSaved.first() }
        profile.save()
        withTimeout(10.seconds) { saved.await() }
        val service = program.koin.get<AcquisitionService>()
        val started = async(start = CoroutineStart.UNDISPATCHED) { service.newAcquisitions.first { it.recordId == id } }
        profile.startAcquisition(KnownSpecies.DOG)
        val ref = withTimeout(10.seconds) { started.await() }

        val nibp = program.koin.get<NibpAcquisitionViewModel> { parametersOf(ref) }
        nibp.keepAlwaysRecording()
        val handler = service.getAcquisitionHandler(ref)!!
        handler.startAcquisition(device)
        withTimeout(20.seconds) { handler.canRecord.first { it } }

        // Automatic mode: a measurement starts at once and, once the cuff inflates, the next one is
        // counted down from the interval.
        nibp.changeNibpMode(NibpMode.FixedInterval(5.minutes))
        withTimeout(30.seconds) { nibp.nibpState.first { it == NibpState.INFLATING } }
        val next = withTimeout(30.seconds) { nibp.timeToNextNibpMeasurement.first { it != null } }!!
        assertTrue(next <= 5.minutes && next > 4.minutes, "next in $next")

        // The result comes into the measurement list and into the record.
        val measurements = withTimeout(90.seconds) { nibp.nibpMeasurements.first { it.isNotEmpty() } }
        val result = withTimeout(60.seconds) { db.observeNibpResults(id).first { it.isNotEmpty() } }.single()
        // The virtual cuff deflates from the species' 250 mmHg with a pulse of constant amplitude.
        val pressures = result.bloodPressureValues
        assertTrue(pressures.systolic.value in 30..250 && pressures.systolic.value >= pressures.diastolic.value, "$pressures")
        val listed = measurements.values.single()
        assertEquals(result.id, listed.resultId)
        assertEquals(pressures, listed.summary.bloodPressures)

        // Back to manual: no measurement is scheduled any more.
        nibp.changeNibpMode(NibpMode.Manual)
        withTimeout(30.seconds) { nibp.timeToNextNibpMeasurement.first { it == null } }
        service.finishAcquisition(ref)
        withTimeout(20.seconds) { service.currentAcquisitions.first { ref !in it } }
    }

    @Test
    fun aFlatOrSingleSampleOscillometryStillDrawsItsChart() {
        val example = createNibpOscillometryChartData()
        val pressures = BloodPressures(BloodPressure.Systolic(120), BloodPressure.Mean(90), BloodPressure.Diastolic(70))
        val atStart = BloodPressureIndexes(BloodPressureIndex.Systolic(0), BloodPressureIndex.Mean(0), BloodPressureIndex.Diastolic(0))
        val flat = example.copy(oscillometry = List(example.envelope.size) { 0.4f })
        val single = example.copy(oscillometry = listOf(0.4f), envelope = listOf(1f), deflation = listOf(120f), bloodPressureIndexes = atStart)
        for (data in listOf(flat, single)) {
            val scene = ImageComposeScene(600, 400, Density(1f)) {
                NibpOscillometryChart(data, NibpMeasurementSummary(0, pressures, null), isInPiPMode = false)
            }
            // The result bars are drawn once the chart has its height, on the second frame.
            scene.render()
            scene.render()
            scene.close()
        }
    }
}
