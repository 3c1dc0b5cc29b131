/*
 * Combines the application database connector, the static data connector and on-disk files behind
 * one repository. The two connectors are delegated, so their loaders are called here as if they
 * were local. The expanded getters load a base entity and, only when it exists, fill in related
 * data. NIBP measurements are read from a per-record signal store and merged with any stored
 * result by processNibpMeasurement. ECG reports are split: the entity goes to the database, while
 * the analysis is serialized to a file under ecgAnalysisFolder keyed by report id.
 */
package vet.inpulse.core.client.persistence.implementation

import kotlin.uuid.Uuid
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import okio.FileSystem
import okio.Path
import okio.buffer
import okio.use
import vet.inpulse.core.client.database.application.ApplicationDBConnector
import vet.inpulse.core.client.database.application.converters.toDbEntity
import vet.inpulse.core.client.database.application.converters.toModel
import vet.inpulse.core.models.utils.isValid
import vet.inpulse.core.models.record_data.withNormalizedEnvelope
import vet.inpulse.core.client.database.application.converters.withData
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.client.persistence.persistenceLogModule
import vet.inpulse.core.models.model.Drug
import vet.inpulse.core.models.model.DrugItem
import vet.inpulse.core.models.model.EcgAnalysis
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.models.model.FullAnestheticRecord
import vet.inpulse.core.models.model.FullEcgRecord
import vet.inpulse.core.models.model.FullNibpRecord
import vet.inpulse.core.models.model.FullPatient
import vet.inpulse.core.models.model.NibpCalculator
import vet.inpulse.core.models.record_data.CapnoSample
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.core.models.record_data.NibpOscillometryData
import vet.inpulse.core.models.record_data.Spo2Sample
import vet.inpulse.core.models.record_data.TempSample
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.utils.deserializeOrNull
import vet.inpulse.core.models.utils.serialize
import vet.inpulse.signalstore.SignalStore
import vet.inpulse.signalstore.data.NibpData

/**
 * Implementation of [ClientDataRepository], wrapping both [ApplicationDBConnector] and [SignalStore] instances.
 */
class ClientDataRepositoryImpl(
    val dbConnector: ApplicationDBConnector,
    val staticDataConnector: StaticDataDBConnector,
    override val fileSystem: FileSystem,
    override val ecgAnalysisFolder: Path,
    override val recordDataFolder: Path,
) : ApplicationDBConnector by dbConnector, StaticDataDBConnector by staticDataConnector, ClientDataRepository {

    /**
     * In the code here, only the signal-store open failure in loadNibpMeasurementOrNull is logged.
     */
    internal val logger = persistenceLogModule.getLogger(this::class)

    // region Expanded getters

    override suspend fun loadFullPatient(id: Uuid): Result<FullPatient?> = loadPatient(id).mapCatching { patient ->
        patient ?: return@mapCatching null
        // The three lookups run one after another. A null ownerId, speciesId or breedId skips its
        // lookup and leaves that field null.
        coroutineScope {
            // A failed owner, species or breed lookup leaves that field null instead of failing the
            // whole patient load.
            val owner = patient.ownerId?.let { ownerId -> loadOwner(ownerId).getOrNull() }
            val species = patient.speciesId?.let { speciesId -> loadSpecies(speciesId).getOrNull() }
            val breed = patient.breedId?.let { breedId -> loadBreed(breedId).getOrNull() }

            FullPatient(
                patient = patient,
                owner = owner,
                species = species,
                breed = breed,
            )
        }
    }

    /**
     * A failed base load passes through unchanged, because mapCatching only transforms a success;
     * a missing record gives success(null).
     */
    override suspend fun loadFullAnestheticRecord(recordId: Uuid): Result<FullAnestheticRecord?> =
        loadAnestheticRecord(recordId).mapCatching { anestheticRecord ->
            anestheticRecord ?: return@mapCatching null
            // People, results and the signal store are loaded together; any failed lookup fails
            // the whole record.
            loadFullAnestheticRecordDetails(anestheticRecord, recordId)
        }

    /**
     * Measurements are silently dropped when their waveform has no raw data, their stored result
     * is missing or deleted, or processing fails. Only a failure to open or list the store fails
     * the whole call.
     */
    override suspend fun loadAllCompleteNibpMeasurementsFromRecord(
        recordId: Uuid,
        nibpCalculator: NibpCalculator
    ): Result<List<NibpCalculatorOutput.Success>> {
        // A record with no store file yields an empty list rather than an error.
        if (!fileSystem.exists(recordDataFolder.resolve(SignalStore.toStoreName(recordId)))) {
            return Result.success(emptyList())
        }
        return runCatching {
            // use closes the store even when listing or processing throws.
            SignalStore.openAsTemp(SignalStore.toStoreName(recordId), recordDataFolder).use { store ->
                store.listNibpWaveformsFromRecord(recordId.toString()).mapNotNull { nibp ->
                    val rawData = store.loadNibp(nibp.id) ?: return@mapNotNull null
                    // getOrNull turns a failed measurement into null, so mapNotNull drops it
                    // instead of failing the list.
                    processNibpMeasurement(
                        recordId = recordId,
                        timestamp = nibp.timestamp,
                        nibpCalculator = nibpCalculator,
                        rawData = rawData,
                    ).getOrNull()
                }
            }
        }
    }

    override suspend fun listAllDrugItems(): Result<List<DrugItem>> {
        // Keeps classifications whose id appears in classificationIds, in the order of the
        // classification list; unknown ids are ignored. With classifications [A, B, C] and ids {C,
        // A}, the item gets [A, C].
        fun Drug.toSingleItem(classifications: List<Drug.Classification>): DrugItem.Single =
            DrugItem.Single(this, classifications.filter { classificationIds.contains(it.id) })

        return withContext(Dispatchers.IO) {
            runCatching {
                // Classifications are loaded once and shared by every drug. A failure of either
                // load is thrown by getOrThrow and caught by runCatching, failing the whole list.
                val classifications = loadDrugClassifications().getOrThrow()
                loadAllDrugs().getOrThrow().map { it.toSingleItem(classifications) }
            }
        }
    }

    override suspend fun loadFullNibpRecord(
        recordId: Uuid,
        nibpCalculator: NibpCalculator,
    ): Result<FullNibpRecord?> = loadNibpRecord(recordId).mapCatching { nibpRecord ->
        nibpRecord ?: return@mapCatching null
        withContext(Dispatchers.IO) {
            // The explicit receiver is needed because inside withContext `this` is the
            // CoroutineScope; the call resolves to the four-argument loadFullNibpRecord, not to
            // this method.
            loadFullNibpRecord(this@ClientDataRepositoryImpl, nibpRecord, recordId, nibpCalculator)
        }
    }

    override suspend fun loadFullEcgRecord(recordId: Uuid): Result<FullEcgRecord?> =
        loadEcgRecord(recordId).mapCatching { ecgRecord ->
            ecgRecord ?: return@mapCatching null
            coroutineScope {
                // Receives the repository so the block can perform its own loads.
                loadFullEcgRecordBlock(ecgRecord, this@ClientDataRepositoryImpl)
            }
        }

    // endregion

    private suspend fun processNibpMeasurement(
        recordId: Uuid,
        timestamp: Long,
        nibpCalculator: NibpCalculator,
        rawData: NibpData,
    ): Result<NibpCalculatorOutput.Success?> {
        // Scores are always recomputed from the oscillometry data, replacing any stored scores.
        fun NibpCalculatorOutput.Success.withScores(data: NibpOscillometryData): NibpCalculatorOutput.Success =
            copy(scores = nibpCalculator.calculateScores(data))

        // Only computes the pulse when the stored output has no valid value
        fun NibpCalculatorOutput.Success.withPulsePerMinute(data: NibpOscillometryData): NibpCalculatorOutput.Success =
            if ((pulsePerMinute?.bpm ?: -1) < 0) {
                // A null pulse or a negative bpm both fall into this branch, because a null pulse
                // maps to -1. Peaks are searched from leftTrimIndex over rightTrimIndex -
                // leftTrimIndex samples; for example, left 100 and right 600 scan 500 samples
                // starting at index 100.
                val pulse = nibpCalculator.calculatePulsePeaks(
                    data.oscillometry,
                    leftTrimIndex,
                    rightTrimIndex - leftTrimIndex,
                ).pulsePerMinute(nibpCalculator.samplingFrequency)
                copy(pulsePerMinute = pulse)
            } else {
                this
            }

        // A missing or deleted stored result means the measurement is treated as absent
        // (success(null)), even if raw data exists.
        return loadNibpResult(recordId, timestamp).mapCatching { cachedResult ->
            if (cachedResult == null || cachedResult.deleted) return@mapCatching null

            // The oscillometry and result calculations are CPU work, so they run on the Default
            // dispatcher.
            withContext(Dispatchers.Default) {
                val data = nibpCalculator.calculateOscillometryData(
                    rawBloodPressure = rawData.rawData.asList(),
                    startDeflationIndex = rawData.startDeflationIndex,
                )
                // A valid stored result keeps its own values and is only enriched with the locally
                // computed oscillometry data; an invalid one is replaced by a fresh local
                // calculation that keeps the stored cuff size and request.
                if (cachedResult.isValid()) {
                    // In order: the computed data is attached, the envelope is normalized, the
                    // pulse is filled in only if missing, and scores are recomputed.
                    cachedResult
                        .withData(data)
                        .withNormalizedEnvelope()
                        .withPulsePerMinute(data)
                        .withScores(data)
                } else {
                    (nibpCalculator.calculateResult(data = data, timestamp = timestamp) as? NibpCalculatorOutput.Success)
                        ?.copy(cuffSize = cachedResult.cuffSize, request = cachedResult.request)
                        ?.withPulsePerMinute(data)
                        ?.withScores(data)
                }
            }
        }
    }

    /**
     * Returns success(null) when the store file is missing, no waveform has this timestamp, or its
     * raw data cannot be loaded. If several waveforms share the timestamp, find takes the first
     * one.
     */
    override suspend fun loadNibpMeasurementOrNull(
        recordId: Uuid,
        timestamp: Long,
        nibpCalculator: NibpCalculator
    ): Result<NibpCalculatorOutput.Success?> {
        val storeName = SignalStore.toStoreName(recordId)
        if (!fileSystem.exists(recordDataFolder.resolve(storeName))) {
            return Result.success(null)
        }
        val rawData = runCatching {
            SignalStore.openAsTemp(storeName, recordDataFolder).use { store ->
                store.listNibpWaveformsFromRecord(recordId.toString())
                    .find { it.timestamp == timestamp }
                    ?.let { store.loadNibp(it.id) }
            }
        }.getOrElse {
            // The failure is logged and returned; the return leaves the whole method from inside
            // getOrElse.
            logger.e(it) { "Failed to open signal store for NIBP measurement $timestamp from record $recordId" }
            return Result.failure(it)
        }
        rawData ?: return Result.success(null)

        return processNibpMeasurement(
            recordId = recordId,
            timestamp = timestamp,
            nibpCalculator = nibpCalculator,
            rawData = rawData,
        )
    }

    // region Block operations

    override suspend fun saveEcgReport(report: EcgReport): Result<EcgReport> {
        // Fails before anything is written when no organization is current.
        val orgId = currentOrgId.value ?: return Result.failure(IllegalStateException("organization is null"))
        // analysisUrl is passed as null; the analysis itself is written to a file only after the
        // entity has been saved.
        val entity = report.toDbEntity(analysisUrl = null, orgId = orgId)
        return saveEcgReportEntity(entity).mapCatching { saved ->
            report.analysis?.let { analysis ->
                saveAnalysisToFileSystem(analysis, report.id)
            }
            // The returned model carries the caller's analysis object, not a copy reread from
            // disk.
            saved.toModel(report.analysis)
        }
    }

    override suspend fun loadEcgReport(reportId: Uuid): Result<EcgReport?> =
        loadEcgReportEntity(reportId).mapCatching { base ->
            base ?: return@mapCatching null

            // This is null when no file exists or its content does not deserialize. An I/O
            // exception while reading becomes a failure through mapCatching.
            val analysis = loadEcgAnalysisFromFileSystem(reportId)

            base.toModel(analysis)
        }

    private suspend fun loadEcgAnalysisFromFileSystem(reportId: Uuid): EcgAnalysis? = withContext(Dispatchers.IO) {
        // Save and load both derive the file path from the report id through getAnalysisPath, so
        // they address the same file.
        val filePath = ecgAnalysisFolder.getAnalysisPath(reportId)
        if (fileSystem.exists(filePath)) {
            val serialized = fileSystem.source(filePath).buffer().use { it.readUtf8() }
            EcgAnalysis.deserializeOrNull(serialized)
        } else null
    }

    private suspend fun saveAnalysisToFileSystem(analysis: EcgAnalysis, reportId: Uuid) = withContext(Dispatchers.IO) {
        val serialized = analysis.serialize()
        val path = ecgAnalysisFolder.getAnalysisPath(reportId)
        // okio's sink replaces any existing file, so saving again overwrites the earlier analysis
        // for this report.
        fileSystem.sink(path).use {
            // The buffered wrapper is never closed itself, so flush is what pushes its bytes into
            // the sink before use closes the sink.
            it.buffer().writeUtf8(serialized).flush()
        }
    }

    // endregion

    internal data class LoadEcgPulseResult(
        val ecgPulseList: List<Long>,
        val ppgPulseList: List<Long>,
        val spo2List: List<Spo2Sample>,
        val tempList: List<TempSample>,
        val capnoList: List<CapnoSample>,
    )

}
