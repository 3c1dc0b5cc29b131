/*
 * Launches the registration UI against a seeded NIBP record for manual checking. The setup block
 * saves the record to the repository and runs the bundled pressure sample through the calculator
 * twice. Each result is stored both in the repository and in a signal store file named after the
 * record id. The content puts TestScreen, the record list, inside a Voyager navigator wrapped in
 * the shared scaffold.
 */
package test.ui.registration

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.navigator.CurrentScreen
import cafe.adriel.voyager.navigator.Navigator
import kotlin.time.Duration.Companion.minutes
import kotlin.uuid.Uuid
import okio.FileSystem
import test.T
import test.readLinesAsFloats
import test.ui.utils.testApplication
import vet.inpulse.app.appLogModule
import vet.inpulse.app.registration.registrationLogModule
import vet.inpulse.app.registration.screens.records.RecordListScreen
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.core.client.database.application.converters.resultsOnly
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.NibpCalculator
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.shared.log.LogLevel
import vet.inpulse.signalstore.SignalStore
import vet.inpulse.signalstore.data.signalStoreMetadata
import vet.inpulse.sqlite.SqlDriverFactory
import vet.inpulse.test.defaultTestSettings

fun main() {
    registrationLogModule.level = LogLevel.DEBUG
    appLogModule.level = LogLevel.DEBUG

    // The same id links the repository record, the signal store file name and every inserted
    // waveform.
    val recordId = Uuid.random()

    val settings = defaultTestSettings(FileSystem.SYSTEM)
    testApplication(
        appSettings = settings,
        extraInitOp = {
            val record = T.nibpRecord(id = recordId)
            val repo = get<ClientDataRepository>()
            repo.changeOrganization(Uuid.random())
            repo.saveNibpRecord(record)

            // Read the sample pressure data bundled with the tests
            val nibpRawData = javaClass.getResourceAsStream("/test/nibp-sample.dat")!!.use {
                it.readLinesAsFloats()
            }
            val repeats = 2

            val calculator = get<NibpCalculator>()
            val driver = SqlDriverFactory.forPath("$recordId.inpDat", settings.recordDataFolder)
            SignalStore.openWithDriver(driver).use { store ->
                store.insertRecord(recordId.toString())

                // Insert different results with different start times
                for(i in 0 until repeats) {
                    // Results start at (i + 1) × 3 minutes: 180000 ms for i = 0 and 360000 ms for
                    // i = 1. The same value, as a string, is the waveform id, so the two entries
                    // stay distinct.
                    val timestamp = (i + 1L) * 3.minutes.inWholeMilliseconds
                    // The cast throws if the calculator returns anything other than Success, which
                    // ends setup.
                    val calculated = calculator
                        .calculateResult(nibpRawData, 1000, timestamp) as NibpCalculatorOutput.Success
                    // getOrThrow makes a failed save abort setup, and the saved results also
                    // supply the store metadata below.
                    val resultRecord = calculated.resultsOnly().also {
                        repo.saveNibpResult(it, recordId).getOrThrow()
                    }

                    store.insertNibp(
                        recordId = recordId.toString(),
                        waveformId = timestamp.toString(),
                        samplingRate = 600,
                        timestamp = timestamp,
                        startDeflationIndex = calculated.startDeflationIndex,
                        rawData = calculated.rawBloodPressure,
                        metadata = resultRecord.signalStoreMetadata())
                }
            }
        },
        content = {
            NavigatorWithScreenScaffold(TestScreen)
        }
    )
}

@Composable
fun NavigatorWithScreenScaffold(screen: Screen) {
    // The given screen becomes the navigator's root, and ScreenScaffold draws whichever screen is
    // current.
    Navigator(screen, content = { navigator ->
        ScreenScaffold(Modifier) { CurrentScreen() }
    })
}

/**
 * The record list, where the NIBP record saved by the test setup is listed and can be opened.
 */
object TestScreen : Screen {
    @Composable
    override fun Content() {
        // A new RecordListScreen is built on each composition and its content drawn in place.
        RecordListScreen().Content()
    }
}
