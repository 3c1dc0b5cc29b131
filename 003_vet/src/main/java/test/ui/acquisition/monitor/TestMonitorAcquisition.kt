package test.ui.acquisition.monitor

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.navigator.Navigator
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.uuid.Uuid
import kotlinx.coroutines.runBlocking
import org.koin.core.Koin
import test.T
import test.createTestAnestheticRecord
import test.ui.utils.log
import test.ui.utils.testApplication
import vet.inpulse.app.acquisition.appAcquisitionLogModule
import vet.inpulse.app.acquisition.monitor.screens.MonitorAcquisitionScreen
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.miroza.core.device.virtual.VirtualDevices
import vet.inpulse.shared.log.LogLevel

fun main() {
    // A fresh random id per run keeps each test acquisition separate from earlier ones.
    val recordId = Uuid.random()
    // The ref reuses the same id passed as the record id below, so the handler lookup and the screen
    // both point at the acquisition that was just started.
    val recordRef = RecordRef(RecordType.ANESTHETIC_RECORD, recordId)
    val device = VirtualDevices.inmonitorV2()

    //================================================================================
    // App
    testApplication(
        extraInitOp = {
            val service: AcquisitionService by inject()
            service.startNewAcquisition(createTestAnestheticRecord(id = recordId), KnownSpecies.DOG)
            val handler = service.getAcquisitionHandler(recordRef)
            handler?.startAcquisition(device)
            appAcquisitionLogModule.level = LogLevel.DEBUG
        },
        logFilter = { it.tag !in listOf("MonitorAcquisitionScreen", "EcgAcquisitionVM") }
    ) {
        log("Starting TEST acquisition")
        runBlocking { }
        ScreenScaffold(Modifier.fillMaxSize()) {
            // The screen is opened with the same ref used in extraInitOp, so it shows that
            // acquisition.
            Navigator(MonitorAcquisitionScreen(recordRef))
        }
    }
}

/**
 * Saves [numResults] NIBP results linked to [recordId] in the repository.
 *
 * - Creates a new fake NIBP record with [T.nibpRecord], assigned to [recordId].
 * - Generates [numResults] results with [T.nibpResult] and saves each one for [recordId].
 * - Results are timestamped 5 minutes apart, the newest 6 minutes before now.
 */
private suspend fun saveSomeNibpResults(koin: Koin, recordId: Uuid, numResults: Int = 10) {
    val repository: ClientDataRepository = koin.get()

    val record = T.nibpRecord(id = recordId)
    // The parent record is saved first and getOrThrow turns a failed save into an exception, so
    // results are never written for a record that is absent.
    repository.saveNibpRecord(record).getOrThrow()

    repeat(numResults) { index ->
        val timestamp = Clock.System.now() - (index * 5).minutes - 6.minutes
        repository.saveNibpResult(T.nibpResult(timestamp = timestamp.toEpochMilliseconds()), recordId = recordId).getOrThrow()
    }

    log("Saved NIBP result for recordId $recordId")
}
