/*
 * Holds the editable fields of one patient profile as state flows, fills them once from the stored
 * patient, and rebuilds a Patient from them for saving and for change detection. On start, one
 * coroutine mirrors the patient's records while another loads the full patient, copies it into the
 * fields and only then listens for owner, species and breed picker events for this id. Validation
 * and hasChanges are derived flows, so they follow every field edit without explicit calls. Save
 * and delete go through the database and then replace originalEntity. A batch export writes every
 * ECG record of the patient to a folder, one JSON file per waveform segment, while publishing
 * progress through batchExportState.
 */
package vet.inpulse.app.registration.viewModels.patients

import kotlin.time.Clock
import kotlin.uuid.Uuid

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.serialization.json.Json

import okio.Path
import okio.buffer

import org.koin.core.component.inject

import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.analysis.ecg.services.repository.OrganizationEcgAnalysisRepository
import vet.inpulse.app.analysis.ecg.utils.applyFilter
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.viewModels.BaseProfileViewModel
import vet.inpulse.app.shared.analysis.ecg.export.EcgExportJson
import vet.inpulse.app.shared.analysis.ecg.export.EcgExportLeadData
import vet.inpulse.app.shared.analysis.ecg.export.EcgExportPatient
import vet.inpulse.app.shared.analysis.ecg.export.EcgExportRecord
import vet.inpulse.app.shared.analysis.ecg.export.EcgExportTechnical
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.services.calculateRIndexes
import vet.inpulse.app.shared.utils.getPatientBreedOrNull
import vet.inpulse.app.shared.utils.getPatientSpeciesOrNull
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.app.shared.utils.toFloatFromInputOrNull
import vet.inpulse.app.shared.utils.toInputString
import vet.inpulse.app.shared.utils.toSigProcSpecies
import vet.inpulse.app.util.suggestedFileName
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.FilterPipeline
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.Owner
import vet.inpulse.core.models.model.Patient
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.model.RecordItem
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.model.WaveformMetadata
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.utils.YearMonthDay

/**
 * ViewModel for managing a patient profile, including loading, editing, validating, and saving patient data.
 *
 * Handles owner, species, breed, records, ECG export, and validation logic, and exposes state as Compose-friendly Flows.
 *
 * @param id The unique identifier for the patient.
 */
class PatientProfileViewModel(
    id: Uuid,
) : BaseProfileViewModel<Uuid, PatientRegistrationNotification, PatientProfileValidationState, Patient>(id) {

    /**
     * Used to turn loaded species and breed rows into the names carried by PatientSpecies and
     * PatientBreed.
     */
    internal val stringsRepository by inject<StringsRepository>()
    /**
     * Supplies the record data folder and the file system used by the ECG export.
     */
    private val appSettings by inject<InpulseSettings>()
    private val authManager by inject<AuthenticationManager>()

    // Flows

    private val _name = MutableStateFlow("")
    /**
     * Blank text, including whitespace only, makes validationState report the name as empty.
     */
    val name: StateFlow<String> = _name.asStateFlow()

    private val _gender = MutableStateFlow<Gender?>(null)
    val gender: StateFlow<Gender?> = _gender.asStateFlow()

    /**
     * Kept as the raw input text and converted with toFloatFromInputOrNull only when an entity is
     * built.
     */
    private val _weight = MutableStateFlow("")
    val weight: StateFlow<String> = _weight.asStateFlow()

    private val _owner = MutableStateFlow<Owner?>(null)
    val owner: StateFlow<Owner?> = _owner.asStateFlow()

    /**
     * Free-text owner name stored as ownerName; changeOwner clears it whenever an owner is removed
     * or an owner from the database is loaded.
     */
    private val _ownerNameDeprecated = MutableStateFlow<String?>(null)
    val ownerNameDeprecated: StateFlow<String?> = _ownerNameDeprecated.asStateFlow()

    /**
     * Written by changeSpecies, which also clears the breed when the species value changes.
     */
    internal val _species = MutableStateFlow<PatientSpecies?>(null)
    val species: StateFlow<PatientSpecies?> = _species.asStateFlow()

    internal val _breed = MutableStateFlow<PatientBreed?>(null)
    val breed: StateFlow<PatientBreed?> = _breed.asStateFlow()

    /**
     * Birthdate in epoch milliseconds.
     */
    private val _birthdate = MutableStateFlow<Long?>(null)
    val birthdate: StateFlow<Long?> = _birthdate.asStateFlow()

    /**
     * Set only from the loaded patient; it is not part of the hasChanges comparison.
     */
    private val _syncError = MutableStateFlow<String?>(null)
    val syncError: StateFlow<String?> = _syncError.asStateFlow()

    /**
     * Kept current by the collector started in init; the batch export reads a snapshot of it.
     */
    internal val _recordsFromPatient = MutableStateFlow<List<RecordItem>>(emptyList())
    val recordsFromPatient: StateFlow<List<RecordItem>> = _recordsFromPatient.asStateFlow()

    // Batch ECG export API

    private val _batchExportSelectedLeads = MutableStateFlow<Set<EcgLead>>(emptySet())
    /**
     * An empty set means each record is exported with all of its own leads.
     */
    val batchExportSelectedLeads: StateFlow<Set<EcgLead>> = _batchExportSelectedLeads.asStateFlow()

    /**
     * Moves from Idle to InProgress(done, total) during a batch export and back to Idle when the
     * batch ends.
     */
    private val _batchExportState = MutableStateFlow<PatientBatchExportState>(PatientBatchExportState.Idle)
    val batchExportState: StateFlow<PatientBatchExportState> = _batchExportState.asStateFlow()

    /**
     * Started eagerly so a value is available at once; stays null while no birthdate is set.
     */
    val birthdateAsYearAndMonth: StateFlow<YearMonthDay?> = _birthdate.map { birthdate ->
        birthdate?.let { YearMonthDay.fromEpochMilliseconds(it) }
    }.stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * distinctUntilChanged on each flag means a new state is built only when a flag flips, not on
     * every keystroke.
     */
    override val validationState: StateFlow<PatientProfileValidationState> = combine(
        name.map { it.isBlank() }.distinctUntilChanged(),
        species.map { it == null }.distinctUntilChanged(),
    ) { nameEmpty, speciesEmpty ->
        PatientProfileValidationState(nameEmpty, speciesEmpty)
    }.stateIn(scope, SharingStarted.Eagerly, PatientProfileValidationState())

    /**
     * Mirrors isPersisted as it stands.
     */
    val canShowNewRecordButton: StateFlow<Boolean> = isPersisted

    /**
     * Any emission of originalEntity or a field rebuilds the entity from the fields' current
     * values and compares it with the original. With no original, as for a patient that was not
     * found, null never equals the rebuilt entity, so the result is true.
     */
    override val hasChanges: StateFlow<Boolean> = combine(
        originalEntity,
        _name, _owner, _gender, _species, _breed, _birthdate, _weight, _ownerNameDeprecated,
    ) { properties ->
        // Timestamps and sync state are not edited by the user, so they are left out of the comparison
        fun Patient.withIgnoredFields() = copy(
            lastModified = 0L,
            serverSyncTime = 0L,
            syncError = null,
        )

        // Index 0 is originalEntity because it is the first flow given to combine; the other
        // values only act as triggers.
        val originalValue = properties[0] as Patient?
        originalValue?.withIgnoredFields() != createEntityFromFields().withIgnoredFields()
    }.stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * The patient load and the event subscription run in one coroutine in that order, so picker
     * results are applied after the loaded values are in place.
     */
    init {
        scope.launch {
            database.observeRecordsFromPatient(id).collectLatest { records ->
                _recordsFromPatient.update { records }
            }
        }
        scope.launch {
            _loading.update { true }

            // originalEntity becomes null when no patient is stored, and the fields then keep
            // their empty defaults.
            database.loadFullPatient(id).onSuccess { fullPatient ->
                originalEntity.update { fullPatient?.patient }
                if (fullPatient != null) {
                    _syncError.update { fullPatient.patient.syncError }
                    _name.update { fullPatient.patient.name }
                    _gender.update { fullPatient.patient.gender }
                    // hasChanges compares the value parsed back from this text, so a format that
                    // does not parse to the same Float would show as a change right after loading.
                    _weight.update { fullPatient.patient.weight.toInputString() }
                    _owner.update { fullPatient.owner }
                    _ownerNameDeprecated.update { fullPatient.patient.ownerName }
                    _species.update { fullPatient.getPatientSpeciesOrNull(stringsRepository) }
                    _breed.update { fullPatient.getPatientBreedOrNull(stringsRepository) }
                    _birthdate.update { fullPatient.patient.birthDate }
                }
            }.onFailure {
                // On failure the fields stay at their defaults.
                emitNotification(PatientRegistrationNotification.FailedToLoadPatient)
            }

            // Cleared whether the load succeeded or failed.
            _loading.update { false }

            eventBus.observeEvents(id) { event ->
                // Results of the owner, species and breed pickers opened from this profile
                when (event) {
                    is RegistrationAppEvent.OwnerPicked -> changeOwner(event.id)
                    is RegistrationAppEvent.SpeciesPicked -> changeSpecies(event.request)
                    is RegistrationAppEvent.BreedPicked -> changeBreed(event.request)
                    else -> {}
                }
            }
        }
    }

    /**
     * Copying from the original keeps fields the form does not edit, such as id and timestamps.
     * Each species and breed variant sets exactly one column: FromDb sets speciesId and leaves
     * customSpecies null, Custom does the reverse, and a null species clears both.
     */
    override fun createEntityFromFields(): Patient {
        val entity = originalEntity.value ?: createEmpty()

        val speciesId = (species.value as? PatientSpecies.FromDb)?.speciesId
        val customSpeciesName = (species.value as? PatientSpecies.Custom)?.name

        val breedId = (breed.value as? PatientBreed.FromDb)?.breedId
        val customBreedName = (breed.value as? PatientBreed.Custom)?.name

        return entity.copy(
            name = name.value,
            ownerName = ownerNameDeprecated.value,
            gender = gender.value,
            speciesId = speciesId,
            customSpecies = customSpeciesName,
            breedId = breedId,
            customBreed = customBreedName,
            birthDate = birthdate.value,
            weight = weight.value.toFloatFromInputOrNull(),
            ownerId = owner.value?.id,
        )
    }

    /**
     * Validation is checked synchronously, so nothing is written when the name is blank or no
     * species is chosen.
     */
    override fun save() {
        if (!validationState.value.isValid) {
            emitNotification(PatientRegistrationNotification.FailedToSavePatient)
            return
        }
        // NonCancellable lets the write and its notifications complete even if the scope is
        // cancelled meanwhile. On success the saved entity becomes the original, so hasChanges
        // then compares against what was stored.
        scope.launch(AppDispatchers.io + NonCancellable) {
            database.savePatient(createEntityFromFields()).onSuccess { saved ->
                originalEntity.update { saved }
                emitNotification(PatientRegistrationNotification.PatientSaved)
                _onSaved.emit(id)
            }.onFailure {
                emitNotification(PatientRegistrationNotification.FailedToSavePatient)
            }
        }
    }

    /**
     * Unlike save, this coroutine is not NonCancellable. Clearing originalEntity after deletion
     * makes hasChanges treat the fields as unsaved.
     */
    override fun delete() {
        scope.launch(AppDispatchers.io) {
            database.deletePatient(id).onSuccess {
                originalEntity.update { null }
                _onDeleted.emit(Unit)
            }.onFailure {
                emitNotification(PatientRegistrationNotification.FailedToDeletePatient)
            }
        }
    }

    fun changeName(name: String) = _name.update { name }

    fun changeGender(gender: Gender) = _gender.update { gender }

    fun changeWeight(weight: String) = _weight.update { weight }

    /**
     * A null id clears the owner at once. Otherwise the owner is loaded asynchronously, and the
     * deprecated name is cleared only if that load succeeds.
     */
    fun changeOwner(ownerId: Uuid?) {
        logger.d { "Changing owner to $ownerId" }
        if (ownerId == null) {
            _owner.update { null }
            _ownerNameDeprecated.update { null }
            return
        }
        scope.launch {
            database.loadOwner(ownerId).onSuccess { fromDb ->
                logger.d { "Loaded owner $fromDb" }
                _owner.update { fromDb }
                _ownerNameDeprecated.update { null }
            }.onFailure {
                emitNotification(PatientRegistrationNotification.FailedToLoadOwner)
            }
        }
    }

    /**
     * For FromDb the species row is loaded to get its display name. A failed load notifies and
     * returns from the coroutine, leaving species and breed untouched.
     */
    fun changeSpecies(request: ChangeSpeciesRequest) {
        logger.d { "Changing species to $request" }
        scope.launch {
            val species = when (request) {
                is ChangeSpeciesRequest.Empty -> null
                is ChangeSpeciesRequest.Custom -> PatientSpecies.Custom(name = request.name)
                is ChangeSpeciesRequest.FromDb -> PatientSpecies.FromDb(
                    speciesId = request.speciesId,
                    name = stringsRepository.getSpecies(
                        database.loadSpecies(request.speciesId).getOrElse {
                            emitNotification(PatientRegistrationNotification.FailedToLoadSpecies)
                            return@launch
                        }
                    )
                )
            }
            // Compared before the update: choosing a value equal to the current species keeps the
            // breed, while any other value clears it.
            if (_species.value != species) {
                _breed.update { null }
            }
            _species.update { species }
        }
    }

    /**
     * Resolves the breed like changeSpecies does, but it never touches the species and does not
     * check that the breed matches it.
     */
    fun changeBreed(request: ChangeBreedRequest) {
        scope.launch {
            val breed = when (request) {
                is ChangeBreedRequest.Empty -> null
                is ChangeBreedRequest.Custom -> PatientBreed.Custom(name = request.name)
                is ChangeBreedRequest.FromDb -> PatientBreed.FromDb(
                    breedId = request.breedId,
                    name = stringsRepository.getBreed(
                        database.loadBreed(request.breedId).getOrElse {
                            emitNotification(PatientRegistrationNotification.FailedToLoadBreed)
                            return@launch
                        }
                    )
                )
            }
            _breed.update { breed }
        }
    }

    fun changeBirthdate(birthdate: Long?) = _birthdate.update { birthdate }

    /**
     * Sets the birthdate based on the current date minus the given years and months.
     * @param year The number of years to subtract from the current date.
     * @param month The number of months to subtract from the current date.
     */
    fun setAgeByMonthAndYear(year: Int, month: Int) {
        // Year and month steps are calendar-based in the system time zone. For example, year 2 and
        // month 3 give the current instant moved back two years and then three months, keeping the
        // time of day.
        val timezone = TimeZone.currentSystemDefault()
        val now = Clock.System.now()
        val newBirthdate = now.minus(year, DateTimeUnit.YEAR, timezone)
            .minus(month, DateTimeUnit.MONTH, timezone)
            .toEpochMilliseconds()
        changeBirthdate(newBirthdate)
    }

    /**
     * Updates the set of ECG leads to be exported in batch.
     */
    fun changeExportLeads(leads: Set<EcgLead>) {
        _batchExportSelectedLeads.update { leads }
    }

    /**
     * Exports all ECG records for this patient to the selected folder in ECG JSON format.
     */
    fun exportEcgExamsToFolder(folderPath: Path) {
        // Only ECG records present at the time of the call are exported.
        val records = _recordsFromPatient.value.filter { it.recordType == RecordType.ECG_RECORD }
        if (records.isEmpty()) {
            emitNotification(PatientRegistrationNotification.EcgBatchExportNoEcgExams)
            return
        }
        scope.launch(AppDispatchers.io) {
            // Progress is 1-based and is set before each record. With three records the state goes
            // (0,3), (1,3), (2,3), (3,3), then Idle.
            _batchExportState.update { PatientBatchExportState.InProgress(0, records.size) }
            var successCount = 0
            // Each record is wrapped in its own try, so one failing record is logged and the
            // remaining records are still exported.
            records.forEachIndexed { idx, record ->
                _batchExportState.update { PatientBatchExportState.InProgress(idx + 1, records.size) }
                try {
                    // The lead selection is read again for each record, so changing it during a
                    // batch affects the records not yet exported.
                    exportSingleEcgRecord(record, _batchExportSelectedLeads.value, folderPath)
                    successCount++
                } catch (e: Exception) {
                    logger.e(e) { "Failed to export ECG record ${record.recordId}" }
                }
            }
            _batchExportState.update { PatientBatchExportState.Idle }
            // At least one written record counts as success; failures of the others are only
            // logged.
            if (successCount > 0) {
                emitNotification(PatientRegistrationNotification.EcgBatchExportSuccess)
            } else {
                emitNotification(PatientRegistrationNotification.EcgBatchExportFailed)
            }
        }
    }

    /**
     * Exports a single ECG record to JSON in the given folder using the common export logic.
     */
    private suspend fun exportSingleEcgRecord(
        record: RecordItem,
        selectedLeads: Set<EcgLead>,
        folderPath: Path,
    ) {
        // A repository is built for each record, and the record id is passed as both record and
        // report id.
        val repo = OrganizationEcgAnalysisRepository(
            recordId = record.recordId,
            reportId = record.recordId,
            db = database,
            recordDataFolder = appSettings.recordDataFolder,
            authManager = authManager,
        )
        // Missing waveform data throws and fails this record. Missing info only leaves out the
        // patient block and falls back to date 0 and empty comments and drugs.
        val data = repo.loadEcgRecordData().getOrThrow()
        val info = repo.loadEcgAnalysisRecordInfo().getOrNull()
        val pipeline = FilterPipeline.default()
        // Intersecting skips selected leads the record lacks: a selection {A, B} on a record with
        // leads {A, C} exports only A.
        val leadsToExport = if (selectedLeads.isEmpty()) data.leads else selectedLeads.intersect(data.leads)
        // waveformsMetadata is indexed in parallel with waveformsData, and each segment becomes
        // its own file.
        for (segmentIndex in data.waveformsData.indices) {
            val waveformsRaw = data.waveformsData[segmentIndex].filterKeys { it in leadsToExport }
            val metadata = data.waveformsMetadata[segmentIndex]
            // Used as a value, this when must be exhaustive, so a new WaveformMetadata subtype
            // needs a branch here.
            val (samplingFrequency, numSamples, startTime) = when (metadata) {
                is WaveformMetadata.V1 -> Triple(metadata.samplingFrequency, metadata.numSamples, metadata.startTime)
            }
            // The exported samples are filtered with the default pipeline at the segment's own
            // sampling frequency, and technical.filterPipeline records that pipeline.
            val waveforms = waveformsRaw.mapValues { (_, samples) ->
                applyFilter(samples, pipeline, samplingFrequency)
            }
            // A custom species or breed name takes precedence over the numeric id written as text.
            val patient = info?.let {
                EcgExportPatient(
                    name = it.patientName,
                    ownerName = it.patientOwnerName,
                    birthDate = it.patientBirthDate,
                    weight = it.patientWeight,
                    sex = it.patientSex?.name,
                    species = it.patientCustomSpecies ?: it.patientSpeciesId?.toString(),
                    breed = it.patientCustomBreed ?: it.patientBreedId?.toString(),
                )
            }

            val exportRecord = EcgExportRecord(
                refCode = info?.refCode,
                date = info?.recordDate ?: 0L,
                responsibleName = info?.recordResponsibleName,
                requesterName = info?.reportRequesterName,
                comments = info?.comments ?: "",
                drugs = info?.drugs ?: "",
                establishmentName = info?.establishmentName,
                establishmentAddress = info?.establishmentAddress,
            )
            // Lead names come from the same filtered map as measurements, so both list the leads
            // in the same order.
            val technical = EcgExportTechnical(
                samplingFrequency = samplingFrequency,
                numSamples = numSamples,
                segmentIndex = segmentIndex,
                startTime = startTime,
                ecgDataType = data.ecgDataType.name,
                leads = waveforms.keys.map { it.name },
                filterPipeline = pipeline,
            )
            // An unknown species id falls back to -1, which the parser maps to its default species
            val sigProcSpecies = KnownSpecies.parse(info?.patientSpeciesId ?: -1).toSigProcSpecies()
            // R indexes are found on the filtered samples, with the sampling frequency truncated
            // to Int, for example 500.0 becomes 500.
            val jsonData = EcgExportJson(
                patient = patient,
                record = exportRecord,
                technical = technical,
                measurements = waveforms.map { (lead, samples) ->
                    EcgExportLeadData(
                        lead = lead.name,
                        samples = samples.toList(),
                        rIndexes = samples.calculateRIndexes(sigProcSpecies, samplingFrequency.toInt()),
                    )
                }
            )
            // A suffix is added only for records with several segments: three segments give _s1,
            // _s2 and _s3, and a single segment gives none.
            val segmentSuffix = if (data.waveformsData.size > 1) "_s${segmentIndex + 1}" else ""
            val filename = suggestedFileName("ecg", record.refCode, record.patientName, record.dateStartedEpoch) + segmentSuffix + ".json"
            val jsonString = json.encodeToString(EcgExportJson.serializer(), jsonData)
            // use closes the buffered sink even if the write throws.
            appSettings.fileSystem.sink(folderPath.resolve(filename)).buffer().use {
                it.writeUtf8(jsonString)
            }
        }
    }

    /**
     * Positional arguments must follow the Patient constructor order; the view model's id and the
     * current UTC time fill their slots.
     */
    private fun createEmpty(): Patient {
        val id = id
        val nowUtc = nowUtc()
        return Patient("", null, null, null, null, null, null, null, null, id, null, false, nowUtc, 0L, null, null)
    }

    /**
     * Initialized after the init block, so only code running later, such as the export, may use
     * it.
     */
    private val json = Json { prettyPrint = true }
}
