/*
 * Persists acquisition data for ECG, PPG, monitor and NIBP scan sessions into one SignalStore per
 * record, and keeps the record's metadata in the ClientDataRepository. Each setup method passes
 * one of the shared helpers (setupContinuousAcquisitionPersistence or
 * setupDiscreteAcquisitionPersistence) a data stream or list of controllers, per-signal writer
 * actions and an initial-time lookup. It also passes two lifecycle callbacks: initializeStore,
 * which saves merged metadata to the database and then opens the store, and finalizeStore, which
 * compresses the store, marks it finished, closes it and writes the end time to the database. The
 * constructor used decides how stores are opened and whether an earlier recorded time is read
 * back. initializeStore creates the store and its record entry, so it must run before any writer
 * uses the store, and nothing may write after finalizeStore closes it.
 */
package vet.inpulse.core.client.acquisition.persistence

import java.io.Closeable
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import okio.FileSystem
import okio.Path
import vet.inpulse.core.acquisition.modules.AcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.EcgAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.NibpAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.PpgAcquisitionControllerModule
import vet.inpulse.core.client.acquisition.persistence.internal.setupContinuousAcquisitionPersistence
import vet.inpulse.core.client.acquisition.persistence.internal.setupDiscreteAcquisitionPersistence
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.model.DeviceConnectionMetadata
import vet.inpulse.core.models.model.EcgRecord
import vet.inpulse.core.models.model.HostMetadata
import vet.inpulse.core.models.model.NibpRecord
import vet.inpulse.core.models.model.Patient
import vet.inpulse.core.models.model.Record
import vet.inpulse.core.models.model.RecordMetadata
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.shared.models.NativePlatform
import vet.inpulse.signalstore.SignalStore
import vet.inpulse.signalstore.data.NibpDataResult
import vet.inpulse.signalstore.data.NibpMetadata
import vet.inpulse.signalstore.data.PatientData

/**
 * SignalStore-based acquisition persistence configurator.
 */
class SignalStoreAcquisitionPersistence : IAcquisitionPersistenceConfigurator {

    /**
     * Holds record metadata and end times only; signal data goes to the SignalStore returned by
     * storeCreator.
     */
    internal val db: ClientDataRepository
    internal val clock: Clock
    /**
     * Opens a SignalStore for a record id; each call invokes the factory again and returns its own
     * instance, which the caller must close.
     */
    private val storeCreator: (Uuid) -> SignalStore

    // Reads the initial persisted time from the record's existing store
    private val initialTimeGetter: (Uuid, suspend (SignalStore) -> Duration) -> Duration
    /**
     * Written into HostMetadata when a record gets metadata for the first time.
     */
    private val appVersion: String

    /**
     * Derives each record's store location as basePath joined with the store name for that record
     * id, and enables reading back the time already recorded.
     */
    constructor(
        db: ClientDataRepository,
        basePath: Path,
        fileSystem: FileSystem,
        clock: Clock = Clock.System,
        appVersion: String,
    ) {
        this.db = db
        this.clock = clock
        this.storeCreator = { recordId ->
            SignalStore.open(
                getStoreNameForRecord(recordId),
                basePath
            )
        }
        // Checks that the store path exists before opening it, so a record with no store yields
        // zero without calling the factory. runBlocking is needed because the lambda is not
        // suspending while the action is; it blocks the calling thread until the action ends. The
        // store is closed by use afterwards. Any exception, such as an unreadable store, also
        // yields zero, so timing then starts from the beginning.
        this.initialTimeGetter = { recordId, action ->
            try {
                val storePath = basePath / getStoreNameForRecord(recordId)
                if (fileSystem.exists(storePath)) {
                    storeCreator.invoke(recordId).use { store -> runBlocking { action(store) } }
                } else {
                    Duration.ZERO
                }
            } catch (e: Exception) {
                Duration.ZERO
            }
        }
        this.appVersion = appVersion
    }

    /**
     * @param db Database repository for record metadata (NOT for signal data)
     * @param storeCreator Factory to create SignalStore instances per record
     * @param clock Clock for timestamps
     * @param appVersion App version string for metadata
     */
    constructor(
        db: ClientDataRepository,
        storeCreator: (Uuid) -> SignalStore,
        clock: Clock = Clock.System,
        appVersion: String = "test",
    ) {
        this.db = db
        this.clock = clock
        this.storeCreator = storeCreator
        this.initialTimeGetter = { _, _ -> Duration.ZERO }
        this.appVersion = appVersion
    }

    data class CloseableWaveform(val id: String): Closeable {
        override fun close() {

        }
    }

    override suspend fun setupEcgPersistence(
        record: Record,
        acquisitionModule: EcgAcquisitionControllerModule,
        scope: CoroutineScope,
        deviceConnection: DeviceConnectionMetadata,
        saveBackTime: Duration,
        saveForwardPeriod: Duration,
        minimumTimeToSave: Duration,
        forwardSaveUpdateDisplayInterval: Duration,
    ): AcquisitionPersistenceHandler {

        // Channel count and nominal rate go to both the opener and the writer so the waveform
        // layout and the written frames match.
        val numChannels = acquisitionModule.ecgDataType.numChannels
        val sampleRate = acquisitionModule.nominalSamplingRate.nominal

        // Frames are keyed by their sampleId. The save-back and save-forward windows passed here
        // are the literals 10 s and 20 s.
        return setupContinuousAcquisitionPersistence(
            acquisitionModule.rawDataStream,
            EcgWaveformOpener(
                record,
                this@SignalStoreAcquisitionPersistence,
                sampleRate,
                numChannels,
            )::invoke,
            EcgWaveformDataWriter(numChannels)::invoke,
            { frame -> frame.sampleId },
            sampleRate,
            scope,
            {
                // For an existing store, EcgRecordedTimeQuery reads how much ECG time is already
                // stored; a new record gets zero.
                initialTimeGetter(
                    record.id,
                    EcgRecordedTimeQuery(record)::invoke,
                )
            },
            suspend { initializeStore(record, deviceConnection) },
            { store -> finalizeStore(store, record.id) },
            10.toDuration(DurationUnit.SECONDS),
            20.toDuration(DurationUnit.SECONDS),
            minimumTimeToSave,
            forwardSaveUpdateDisplayInterval,
        )
    }

    override suspend fun setupPpgPersistence(
        record: Record,
        acquisitionModule: PpgAcquisitionControllerModule,
        deviceConnection: DeviceConnectionMetadata,
        scope: CoroutineScope,
        saveBackTime: Duration,
        saveForwardPeriod: Duration,
        minimumTimeToSave: Duration,
        saveForwardInitialDelay: Duration,
        forwardSaveUpdateDisplayInterval: Duration,
    ): AcquisitionPersistenceHandler {

        // Only saveForwardPeriod is passed by name; the helper's other optional arguments keep
        // their defaults.
        return setupContinuousAcquisitionPersistence(
            acquisitionModule.rawDataStream,
            { store: SignalStore ->
                CreatePpgWaveform(
                    store,
                    acquisitionModule,
                    record,
                    this@SignalStoreAcquisitionPersistence
                )
            },
            ::SavePpgBatch,
            { it.sampleId },
            acquisitionModule.samplingRate.value,
            scope,
            {
                // Same lookup as for ECG, but reads the stored PPG time through ppgRecordedTime.
                initialTimeGetter(
                    record.id,
                    { store -> store.ppgRecordedTime(record) },
                )
            },
            suspend { initializeStore(record, deviceConnection) },
            { store -> finalizeStore(store, record.id) },
            saveForwardPeriod = 20.toDuration(DurationUnit.SECONDS),
        )
    }

    override suspend fun setupMonitorPersistence(
        scope: CoroutineScope,
        record: AnestheticRecord,
        recordableTypes: Set<DiscreteAcquisitionPersistenceRecordableType>,
        deviceConnection: DeviceConnectionMetadata,
        controllers: List<AcquisitionControllerModule>,
        savePeriod: Duration,
    ): AcquisitionPersistenceHandler? {
        // Throws IllegalArgumentException when the record has no id, before anything is opened.
        val recordId = requireNotNull(record.id)

        // The initial persisted time is computed at setup time, so an existing store is opened and
        // closed synchronously once before persistence begins.
        return setupDiscreteAcquisitionPersistence(
            scope,
            recordId,
            recordableTypes,
            controllers,
            getMonitorInitialPersistedTime(recordId),
            MonitorEcgPersistence(savePeriod, this, record)::invoke,
            PpgPulseSaveJob(savePeriod, this, record),
            Spo2SaveJob(savePeriod, this, record),
            { module -> persistTemperatureSamples(savePeriod, record, this, module) },
            { module ->
                NibpSuccessFilterFlow<NibpCalculatorOutput.Success>(module.nibpResultStream)
                    .collect(MonitorPersistenceCollector(this, record, module, this@SignalStoreAcquisitionPersistence))
            },
            { module -> PersistCapnoStream(this, module, savePeriod, record, this@SignalStoreAcquisitionPersistence) },
            suspend { initializeStore(record, deviceConnection) },
            { finalizeStore(this, record.id) },
            TimeSource.Monotonic,
        )
    }


    /**
     * Persists only NIBP from the single given controller. The ECG, PPG, temperature and capno
     * actions are no-ops, and the initial time is fixed at zero.
     */
    override suspend fun setupBpScanPersistence(
        record: NibpRecord,
        scope: CoroutineScope,
        deviceConnection: DeviceConnectionMetadata,
        controller: NibpAcquisitionControllerModule,
    ): AcquisitionPersistenceHandler {
        val recordId = requireNotNull(record.id)

        return setupDiscreteAcquisitionPersistence(
            scope,
            recordId,
            setOf(DiscreteAcquisitionPersistenceRecordableType.NIBP),
            listOf(controller),
            Duration.ZERO,
            NoOpEcgModuleAction()::invoke,
            NoOpPpgModuleAction()::invoke,
            NoOpPpgModuleActionAlt()::invoke,
            NoOpTemperatureModuleAction()::invoke,
            { module ->
                NibpSuccessFilterFlow<NibpCalculatorOutput.Success>(module.nibpResultStream)
                    .collect(BpScanPersistenceCollector(this, record, module, this@SignalStoreAcquisitionPersistence))
            },
            CapnoBpScanPersistence()::invoke,
            suspend { initializeStore(record, deviceConnection) },
            { finalizeStore(this, record.id) },
            TimeSource.Monotonic,
        )
    }

    private fun getStoreNameForRecord(recordId: Uuid) = SignalStore.toStoreName(recordId)

    /**
     * Saves the record with merged metadata first, then opens the store. A database failure
     * therefore throws before any store is opened.
     */
    private suspend fun initializeStore(
        record: Record,
        deviceConnection: DeviceConnectionMetadata
    ): SignalStore {
        // Load or create the record metadata and save it with the record in the database
        val existingMetadata = db.loadRecordMetadata(record.id).getOrNull()
        // A first session builds V1 metadata from the host platform with one connection. A later
        // session appends the new connection, so [A] plus B becomes [A, B]; connecting the same
        // device again adds a duplicate entry.
        val metadataToSave = when (existingMetadata) {
            null -> {
                val hostMetadata = NativePlatform.toHostMetadata()
                RecordMetadata.V1(
                    hostMetadata,
                    listOf(deviceConnection)
                )
            }

            is RecordMetadata.V1 -> {
                existingMetadata.copy(
                    deviceConnections = existingMetadata.deviceConnections + deviceConnection
                )
            }
        }
        // The save is chosen by record subtype, and getOrThrow turns a failed save into an
        // exception.
        when (record) {
            is AnestheticRecord -> {
                db.saveAnestheticRecord(record.copy(
                    metadata = metadataToSave
                ))
            }

            is EcgRecord -> {
                db.saveEcgRecord(record.copy(
                    metadata = metadataToSave
                ))
            }

            is NibpRecord -> {
                db.saveNibpRecord(record.copy(
                    metadata = metadataToSave
                ))
            }
        }.getOrThrow()

        // Initialize SignalStore and write structured metadata
        val recordId = record.id.toString()
        val store = storeCreator(record.id)

        // When the store already has the record entry, for example on a resumed session, no insert
        // happens, so the store's copy of the metadata keeps its first-session contents.
        val recordAlreadyExists = store.loadRecord(recordId) != null
        if (!recordAlreadyExists) {
            // Load patient metadata
            val patientMetadata = record.patientId?.let { patientId ->
                db
                    .loadPatient(patientId)
                    .getOrNull()
                    ?.toPatientMeta()
            }
            // Write consolidated metadata to SignalStore
            store.insertRecord(recordId, patientMetadata, metadataToSave)
        }

        return store
    }

    /**
     * One timestamp in epoch milliseconds is used for both the store and the database, so their
     * end times agree.
     */
    private suspend fun finalizeStore(
        store: SignalStore,
        recordId: Uuid
    ) {
        val endTime = clock.now().toEpochMilliseconds()
        // Compression and the finished mark come before close because the store cannot be used
        // after closing; the database is updated last.
        store.compress()
        store.setRecordFinished(recordId.toString(), endTime)
        store.close()

        db.updateRecordEnd(recordId, endTime)
    }

    /**
     * Patient weight is stored as weightKg and birthDate as birthdateEpoch.
     */
    private fun Patient.toPatientMeta(): PatientData {
        return PatientData.V1(
            speciesId = this.speciesId,
            breedId = this.breedId,
            customSpecies = this.customSpecies,
            customBreed = this.customBreed,
            weightKg = this.weight,
            birthdateEpoch = this.birthDate
        )
    }

    /**
     * Builds the NIBP metadata stored with each successful measurement from its indexes, values,
     * algorithm version, request and cuff size.
     */
    internal fun getStoreNibpMetadata(measurement: NibpCalculatorOutput.Success): NibpMetadata = NibpMetadata.V1(
        result = NibpDataResult(
            indexes = measurement.bloodPressureIndexes,
            values = measurement.bloodPressureValues,
            algorithmVersion = measurement.algorithmVersion,
        ),
        request = measurement.request,
        cuffSize = measurement.cuffSize,
    )

    /**
     * Reads the monitor's persisted time through MonitorInitialPersistedTimeAction; with the
     * second constructor, or when no store exists, this is zero.
     */
    private fun getMonitorInitialPersistedTime(recordId: Uuid): Duration {
        return initialTimeGetter(recordId, MonitorInitialPersistedTimeAction(recordId)::invoke)
    }

    /**
     * appVersion comes from the constructor, and the OS, device, architecture and JVM fields come
     * from the platform.
     */
    private fun NativePlatform.toHostMetadata(): HostMetadata {
        return HostMetadata.V1(
            appVersion,
            "26.6.0",
            osName,
            osVersion,
            manufacturer,
            modelName,
            osArchitecture,
            jvmInfo,
        )
    }
}
