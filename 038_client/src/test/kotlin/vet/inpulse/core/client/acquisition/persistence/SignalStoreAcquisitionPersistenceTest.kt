/*
 * Checks acquisition persistence end to end against a real database and SignalStore in a temporary
 * folder. The first test drives SignalStoreAcquisitionPersistence with a fake thermometer and
 * checks three things: which samples reach the store, that the record ends in both the database
 * and the store, and that the device connection metadata is kept. The second test calls
 * setupContinuousAcquisitionPersistence directly with integer samples and checks that every sample
 * emitted after recording starts is written exactly once, in order.
 */
package vet.inpulse.core.client.acquisition.persistence

import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import org.koin.dsl.koinApplication
import vet.inpulse.core.acquisition.modules.TemperatureAcquisitionControllerModule
import vet.inpulse.core.client.acquisition.persistence.internal.setupContinuousAcquisitionPersistence
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.client.persistence.persistenceKoinModule
import vet.inpulse.core.models.model.ASA
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.model.DeviceConnectionMetadata
import vet.inpulse.core.models.model.Hydration
import vet.inpulse.core.models.model.Pain
import vet.inpulse.core.models.model.PatientState
import vet.inpulse.core.models.model.RecordMetadata
import vet.inpulse.core.models.model.Ventilation
import vet.inpulse.miroza.core.device.data.TemperatureData
import vet.inpulse.shared.models.Locale
import vet.inpulse.signalstore.SignalStore
import java.io.Closeable
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid

class SignalStoreAcquisitionPersistenceTest {

    /**
     * Each test runs in its own instance, so each gets a fresh temporary folder for database,
     * records and signals.
     */
    private val folder: Path = Files.createTempDirectory("acquisition-persistence").toOkioPath()

    @AfterTest
    fun tearDown() {
        FileSystem.SYSTEM.deleteRecursively(folder)
    }

    /**
     * Everything is null or UNKNOWN apart from the id and recordStart; recordEnd starts null
     * because the test later waits for it to be set as the sign that the record ended.
     */
    private fun record(id: Uuid) = AnestheticRecord(
        recordStart = 1_000, recordEnd = null, anestheticInductionMedication = null, asaClassification = ASA.UNKNOWN,
        auxiliary1Id = null, auxiliary2Id = null, cardiacFrequency = null, crt = null, establishmentId = null,
        hoursInFasting = null, hydrationLevel = Hydration.UNKNOWN, painScale = Pain.UNKNOWN, patientId = null,
        postAnestheticComments = null, postAnestheticMedication = null, preEvalDrugs = null, preEvalExams = null,
        preanestheticMedication = null, procedureDescription = null, regionalBlock = null, respiratoryFrequency = null,
        responsibleId = null, state = PatientState.UNKNOWN, surgeonId = null, temperature = null,
        ventilation = Ventilation.UNKNOWN, refCode = null, dataUrl = null, dataUploadTimestamp = null, dataHash = null,
        id = id, deleted = false, lastModified = 1, serverSyncTime = 0, syncError = null, recordExtraData = null,
        metadata = null, extraData = null,
    )

    private class Thermometer : TemperatureAcquisitionControllerModule {
        // A StateFlow drops a value equal to the current one, so each sample the test assigns must
        // differ from the previous one to be seen.
        override val temperatureSampleStream = MutableStateFlow(TemperatureData(0, null, null, 0, 0))
    }

    @Test
    fun monitorRecordingStoresTemperatureSamplesAndEndsTheRecordInStoreAndDatabase() = runBlocking {
        // A Koin application holding only the persistence module builds the repository, with every
        // folder under the temporary folder.
        val db = koinApplication {
            modules(
                persistenceKoinModule(
                    databaseFolder = folder, ecgAnalysisFolder = folder / "analysis", recordDataFolder = folder / "records",
                    phraseBankFolder = folder / "phrases", locale = Locale("pt", "BR"), fileSystem = FileSystem.SYSTEM,
                )
            )
        }.koin.get<ClientDataRepository>()
        // getOrThrow turns a failed result into a test failure right here.
        db.changeOrganization(Uuid.random()).getOrThrow()
        val signals = folder / "signals"
        // Signal files go to the signals folder, which the test later opens directly with
        // SignalStore.open.
        val persistence = SignalStoreAcquisitionPersistence(db, signals, FileSystem.SYSTEM, appVersion = "test")
        val recordId = Uuid.random()
        val thermometer = Thermometer()
        val connection = DeviceConnectionMetadata.V1(device = null, connectionInterface = "USB", connectionTime = 5)

        val handler = persistence.setupMonitorPersistence(
            scope = this,
            record = record(recordId),
            recordableTypes = setOf(DiscreteAcquisitionPersistenceRecordableType.TEMPERATURE),
            deviceConnection = connection,
            controllers = listOf(thermometer),
            savePeriod = 240.milliseconds,
        )
        assertNotNull(handler)
        handler.startRecording()
        // The store is opened before the writers start, so samples are sent only once recording runs.
        withTimeout(5.seconds) { handler.recordingState.first { it == RecordingState.RECORDING_FORWARD } }
        // A short pause after RECORDING_FORWARD so the sample collectors are subscribed before the
        // first value is set.
        delay(50)
        // Readings with no channel are not stored; the others keep the missing channel as 0.
        for (i in 1..8) {
            thermometer.temperatureSampleStream.value =
                TemperatureData(i * 100L, if (i % 4 == 0) null else 38f + i, null, 0, 0)
            delay(60)
        }
        // A final channel-less sample at 900, checked below to be absent from the store.
        thermometer.temperatureSampleStream.value = TemperatureData(900, null, null, 0, 0)
        // 400 ms is longer than the 240 ms save period, so at least one save period passes before
        // stopping.
        delay(400)
        handler.stopRecording()
        handler.finish()

        // Polls the database every 20 ms until recordEnd is set, failing after 5 s.
        val saved = withTimeout(5.seconds) {
            var loaded = db.loadAnestheticRecord(recordId).getOrThrow()
            while (loaded?.recordEnd == null) {
                delay(20)
                loaded = db.loadAnestheticRecord(recordId).getOrThrow()
            }
            loaded
        }
        assertEquals(RecordingState.IDLE, handler.recordingState.value)
        val metadata = assertIs<RecordMetadata.V1>(saved.metadata)
        assertEquals(listOf<DeviceConnectionMetadata>(connection), metadata.deviceConnections)

        // use closes the store after the checks; the store's finished time must match the
        // database's recordEnd.
        SignalStore.open(SignalStore.toStoreName(recordId), signals).use { store ->
            val stored = store.loadRecord(recordId.toString())
            assertEquals(saved.recordEnd, stored?.finished)
            val samples = store.listTempWaveformsFromRecord(recordId.toString())
                .flatMap { store.loadTemp(it.id)!!.samples }
            assertTrue(samples.isNotEmpty())
            assertTrue(samples.all { it.t1 > 38f && it.t2 == 0f }, samples.toString())
            // timestamp % 400 == 0 covers both 400 and 800, the two channel-less readings in the
            // loop.
            assertTrue(samples.none { it.timestamp % 400 == 0L || it.timestamp == 900L }, samples.toString())
        }
    }

    @Test
    fun continuousRecordingStartedRightAfterSetupKeepsEverySampleOnce() = runBlocking {
        // With no replay or buffer, emit suspends until subscribers take the value, and values
        // emitted with no subscriber are dropped, so nothing is sent before recording starts.
        val ids = MutableSharedFlow<Int>()
        val written = ArrayList<Int>()
        // Writers are no-op Closeables and writeAction appends each batch, so written shows
        // exactly what was persisted and in what order.
        val handler = setupContinuousAcquisitionPersistence<Int, Closeable, Unit>(
            rawDataStream = ids,
            getWriter = { Closeable {} },
            writeAction = { _, _, samples -> written += samples },
            getSampleId = { it },
            nominalSamplingRate = 100f,
            scope = this,
            initialPersistedTime = { Duration.ZERO },
            initContext = {},
            disposeContext = {},
        )
        // The start is sent as soon as setup returns, with no samples kept from before it.
        handler.startRecording()
        withTimeout(5.seconds) { handler.recordingState.first { it == RecordingState.RECORDING_FORWARD } }
        // 800 samples at the nominal 100 Hz make 8 s of signal.
        for (id in 0 until 800) ids.emit(id)
        delay(100)
        handler.finish()
        withTimeout(5.seconds) { handler.recordingState.first { it == RecordingState.IDLE } }
        // Cancels the coroutines still running in the runBlocking scope, such as the rawDataStream
        // collector, so runBlocking can return.
        coroutineContext.cancelChildren()
        // The 2 s chunks are below the 5 s minimum, so they are held until they can be written.
        assertEquals((0 until 800).toList(), written)
    }
}
