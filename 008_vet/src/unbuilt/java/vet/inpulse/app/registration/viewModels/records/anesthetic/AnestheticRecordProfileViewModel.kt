/*
 * Keeps an editable anesthetic record profile as one state flow per field, fills those flows from
 * the local database, and rebuilds an AnestheticRecord from them for change detection and saving.
 * loadRecord fills the editable flows only on its first successful load, so later reloads leave
 * the user's edits in place. hasChanges compares the loaded record with the rebuilt one after both
 * have been normalized. PDF export first makes sure the remote record data has finished
 * downloading, then builds report data and writes the PDF. Chart members are delegated to a
 * separate chart view model, which is also disposed with this one.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic

import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlin.uuid.Uuid

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone

import okio.Path

import org.koin.core.component.get
import org.koin.core.component.inject

import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.viewModels.records.BaseRecordProfileViewModel
import vet.inpulse.app.registration.views.records.anesthetic.AnestheticRecordTabs
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.sync.utils.waitForDownloadCompletion
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.app.shared.utils.copyToTemporaryFileIfWindowsAndOpen
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.app.shared.utils.toPatientItem
import vet.inpulse.app.shared.viewModels.AnestheticReportChartViewModel
import vet.inpulse.app.shared.viewModels.AnestheticReportChartViewModelImpl
import vet.inpulse.app.shared.views.ButtonState
import vet.inpulse.core.client.apis.PdfGeneratorApi
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.ASA
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.model.Hydration
import vet.inpulse.core.models.model.Pain
import vet.inpulse.core.models.model.PatientState
import vet.inpulse.core.models.model.RecordItem
import vet.inpulse.core.models.model.Ventilation
import vet.inpulse.core.models.model.Veterinarian
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDataBuilder
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Any chart member not overridden below is forwarded to chartVM through interface delegation;
 * generateChartPreview and onDispose forward to it explicitly.
 */
class AnestheticRecordProfileViewModel(
    id: Uuid,
    private val chartVM: AnestheticReportChartViewModel = AnestheticReportChartViewModelImpl()
) :
    BaseRecordProfileViewModel<AnestheticRecordNotification,
            AnestheticRecordProfileValidationState,
            AnestheticRecord>(id),
    AnestheticReportChartViewModel by chartVM {

    private val pdfApi: PdfGeneratorApi by inject()
    private val resourceOpener: ResourceOpener by inject()
    private val reportDataBuilder: AnestheticReportDataBuilder by inject()
    private val preferences: AppPreferences by inject()

    /**
     * This flow holds the validation state object itself and is never updated here, so save()
     * depends only on that object's isValid.
     */
    override val validationState: StateFlow<AnestheticRecordProfileValidationState> =
        MutableStateFlow(AnestheticRecordProfileValidationState)

    private val _refCode = MutableStateFlow<String?>(null)
    val refCode = _refCode.asStateFlow()

    private val _procedureDescription = MutableStateFlow<String?>(null)
    val procedureDescription = _procedureDescription.asStateFlow()

    private val _cardiacFrequency = MutableStateFlow<Int?>(null)
    val cardiacFrequency = _cardiacFrequency.asStateFlow()

    private val _respiratoryFrequency = MutableStateFlow<Int?>(null)
    val respiratoryFrequency = _respiratoryFrequency.asStateFlow()

    private val _temperature = MutableStateFlow<Float?>(null)
    val temperature = _temperature.asStateFlow()

    private val _crt = MutableStateFlow<Float?>(null)
    val crt = _crt.asStateFlow()

    private val _hoursInFasting = MutableStateFlow<Int?>(null)
    val hoursInFasting = _hoursInFasting.asStateFlow()

    /**
     * Enum fields start at UNKNOWN rather than null, and their setters map null back to UNKNOWN,
     * so these flows never hold null.
     */
    private val _patientState = MutableStateFlow(PatientState.UNKNOWN)
    val patientState = _patientState.asStateFlow()

    private val _asaClassification = MutableStateFlow(ASA.UNKNOWN)
    val asaClassification = _asaClassification.asStateFlow()

    private val _painScale = MutableStateFlow(Pain.UNKNOWN)
    val painScale = _painScale.asStateFlow()

    private val _hydrationLevel = MutableStateFlow(Hydration.UNKNOWN)
    val hydrationLevel = _hydrationLevel.asStateFlow()

    private val _preEvalExams = MutableStateFlow<String?>(null)
    val preEvalExams = _preEvalExams.asStateFlow()

    private val _preEvalDrugs = MutableStateFlow<String?>(null)
    val preEvalDrugs = _preEvalDrugs.asStateFlow()

    private val _ventilation = MutableStateFlow(Ventilation.UNKNOWN)
    val ventilation = _ventilation.asStateFlow()

    private val _regionalBlock = MutableStateFlow<String?>(null)
    val regionalBlock = _regionalBlock.asStateFlow()

    private val _preAnestheticMedication = MutableStateFlow<String?>(null)
    val preAnestheticMedication = _preAnestheticMedication.asStateFlow()

    private val _anestheticInductionMedication = MutableStateFlow<String?>(null)
    val anestheticInductionMedication = _anestheticInductionMedication.asStateFlow()

    private val _postAnestheticMedication = MutableStateFlow<String?>(null)
    val postAnestheticMedication = _postAnestheticMedication.asStateFlow()

    private val _postAnestheticComments = MutableStateFlow<String?>(null)
    val postAnestheticComments = _postAnestheticComments.asStateFlow()

    private val _selectedSurgeon = MutableStateFlow<Veterinarian?>(null)
    val selectedSurgeon = _selectedSurgeon.asStateFlow()
    /**
     * The name flows start eagerly, so they hold an empty string right away and keep an empty
     * string whenever no veterinarian is selected.
     */
    val surgeonName = _selectedSurgeon.map { it?.name ?: "" }.stateIn(scope, SharingStarted.Eagerly, "")

    private val _selectedAuxiliary1 = MutableStateFlow<Veterinarian?>(null)
    val selectedAuxiliary1 = _selectedAuxiliary1.asStateFlow()
    val auxiliary1Name = _selectedAuxiliary1.map { it?.name ?: "" }.stateIn(scope, SharingStarted.Eagerly, "")

    private val _selectedAuxiliary2 = MutableStateFlow<Veterinarian?>(null)
    val selectedAuxiliary2 = _selectedAuxiliary2.asStateFlow()
    val auxiliary2Name = _selectedAuxiliary2.map { it?.name ?: "" }.stateIn(scope, SharingStarted.Eagerly, "")

    /**
     * Epoch milliseconds of the anesthesia end; loadRecord fills it from record.recordEnd and
     * createEntityFromFields writes it to dateEnd.
     */
    private val _selectedAnesthesiaEnd = MutableStateFlow<Long?>(null)
    val selectedAnesthesiaEnd = _selectedAnesthesiaEnd.asStateFlow()

    /**
     * This flow is refreshed on every successful load, including reloads, and no other code here
     * writes to it.
     */
    private val _syncError = MutableStateFlow<String?>(null)
    val syncError = _syncError.asStateFlow()

    /**
     * onDataStateChanged recomputes this whenever the record or download state changes; until then
     * it is false.
     */
    private val _canAcquire = MutableStateFlow(false)
    val canAcquire = _canAcquire.asStateFlow()

    /**
     * The profile opens on the INFO tab; changeTabIndex stores any index without checking its
     * range.
     */
    private val _selectedTabIndex = MutableStateFlow(AnestheticRecordTabs.INFO.index)
    val selectedTabIndex = _selectedTabIndex.asStateFlow()

    private val _pdfExportState = MutableStateFlow<ButtonState>(ButtonState.Idle)
    val pdfExportState = _pdfExportState.asStateFlow()

    /**
     * Mirrors the downloader's progress for this record id, starting as Idle(id) before the
     * downloader emits anything.
     */
    val streamDownloadProgress =
        recordDataDownloader.observeDownload(id)
            .stateIn(
                scope = scope,
                started = SharingStarted.Eagerly,
                initialValue = SyncDownloadProgress.Idle(id),
            )

    /**
     * The other 27 flows only trigger a new comparison, because the lambda reads the original from
     * values[0] and rebuilds the current record from each field's .value. Until the first emission
     * the value is false. If no original has been loaded, the comparison is null against a record,
     * so the result is true.
     */
    override val hasChanges: StateFlow<Boolean> =
        combine(
            originalEntity,
            _selectedPatient,
            _selectedResponsible,
            _selectedEstablishment,
            _selectedSurgeon,
            _selectedAuxiliary1,
            _selectedAuxiliary2,
            _refCode,
            _procedureDescription,
            _cardiacFrequency,
            _respiratoryFrequency,
            _temperature,
            _crt,
            _hoursInFasting,
            _patientState,
            _asaClassification,
            _painScale,
            _hydrationLevel,
            _preEvalExams,
            _preEvalDrugs,
            _ventilation,
            _regionalBlock,
            _preAnestheticMedication,
            _anestheticInductionMedication,
            _postAnestheticMedication,
            _postAnestheticComments,
            _selectedRecordStart,
            _selectedAnesthesiaEnd,
        ) { values ->
            val original = values[0] as AnestheticRecord?
            val current = createEntityFromFields()

            // start time, timestamps and sync metadata are ignored; a blank ref code is replaced by the default one
            fun AnestheticRecord.withIgnoredFields(): AnestheticRecord =
                copy(
                    dateStart = 0L,
                    refCode = refCode?.takeIf { it.isNotBlank() } ?: createDefaultRefCode(current.recordStart),
                    createdAt = 0L,
                    updatedAt = 0L,
                    localId = null,
                    syncError = null,
                )

            // Example: the original has refCode null and the user has not typed one. The current
            // record gets createDefaultRefCode(recordStart) from createEntityFromFields, and the
            // null is replaced by the same default here, so no change is reported.
            original?.withIgnoredFields() != current.withIgnoredFields()
        }.stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * Every event the bus publishes for this id triggers a fresh database load. After the first
     * load, that load refreshes only the start, end and sync error, not the edited fields.
     */
    init {
        logger.t { "Loading AnestheticRecordProfile ViewModel with id: $id" }
        scope.launch {
            eventBus.observeEvents(id) {
                loadRecord(this@AnestheticRecordProfileViewModel.id)
            }
        }

        // Starts the shared observation of this record and its download progress; the record and
        // download state it collects reach this class through onDataStateChanged.
        observeRecordAndDownloadProgressToUpdateStates()
    }

    /**
     * Builds the record to save or compare on top of the loaded entity, or on top of createEmpty()
     * when nothing has been loaded, so ids and sync fields are carried over from the loaded
     * entity.
     */
    override fun createEntityFromFields(): AnestheticRecord {
        val entity = originalEntity.value ?: createEmpty()
        // A missing start time becomes the current UTC time, and that time also seeds the default
        // ref code on the next line.
        val recordStart = selectedRecordStart.value ?: nowUtc()
        val currentRefCode = refCode.value ?: createDefaultRefCode(recordStart)
        // Blank free-text fields become null here. For example, preEvalExams "   " is saved as
        // null, while procedureDescription is copied unchanged, even when it is blank.
        return entity.copy(
            dateStart = recordStart,
            dateEnd = selectedAnesthesiaEnd.value,
            anestheticInductionMedication = anestheticInductionMedication.value?.takeIf { it.isNotBlank() },
            asaClassification = asaClassification.value,
            auxiliary1 = selectedAuxiliary1.value?.id,
            auxiliary2 = selectedAuxiliary2.value?.id,
            cardiacFrequency = cardiacFrequency.value,
            crt = crt.value,
            establishment = selectedEstablishment.value?.id,
            hoursInFasting = hoursInFasting.value,
            hydrationLevel = hydrationLevel.value,
            painScale = painScale.value,
            patient = selectedPatient.value?.id,
            postAnestheticComments = postAnestheticComments.value?.takeIf { it.isNotBlank() },
            postAnestheticMedication = postAnestheticMedication.value?.takeIf { it.isNotBlank() },
            preEvalDrugs = preEvalDrugs.value?.takeIf { it.isNotBlank() },
            preEvalExams = preEvalExams.value?.takeIf { it.isNotBlank() },
            preanestheticMedication = preAnestheticMedication.value?.takeIf { it.isNotBlank() },
            procedureDescription = procedureDescription.value,
            regionalBlock = regionalBlock.value?.takeIf { it.isNotBlank() },
            respiratoryFrequency = respiratoryFrequency.value,
            responsible = selectedResponsible.value?.id,
            state = patientState.value,
            surgeon = selectedSurgeon.value?.id,
            temperature = temperature.value,
            ventilation = ventilation.value,
            refCode = currentRefCode,
        )
    }

    /**
     * Re-emits the record row whenever infusions, monitor events, NIBP results or the record
     * itself change, so observers also react to changes in child data. Nothing is emitted until
     * each of the four flows has emitted once.
     */
    override fun observeRecord(id: Uuid): Flow<RecordItem?> {
        return combine(
            flow = database.observeDrugInfusions(id),
            flow2 = database.observeMonitorEvents(id),
            flow3 = database.observeNibpResults(id),
            flow4 = database.observeRecord(id),
        ) { _, _, _, record -> record }
    }

    /**
     * Sets the loading flag around one full-record read. Success with a null result clears
     * originalEntity, and any failure emits FailedToLoadRecord. In both cases the loading flag is
     * cleared afterwards.
     */
    override fun loadRecord(id: Uuid) {
        scope.launch {
            _loading.update { true }
            database.loadFullAnestheticRecord(id).apply {
                val fullAnesRecord = getOrNull()
                if (isSuccess) {
                    // The previous original is read before it is replaced, because it decides
                    // below whether this is the first load.
                    val prevOrigEntity = originalEntity.value
                    originalEntity.update { fullAnesRecord?.record }
                    fullAnesRecord?.apply {
                        // A chart preview is only built for a record that has ended.
                        if (record.recordEnd != null) {
                            generateChartPreview(this)
                        }
                        // The times and sync error are always refreshed, so changes made elsewhere
                        // to these fields show up even after the first load.
                        _selectedRecordStart.update { record.recordStart }
                        _selectedAnesthesiaEnd.update { record.recordEnd }
                        _syncError.update { record.syncError }
                        // Later loads skip these assignments, so reloads caused by the event bus
                        // or the download flow cannot discard unsaved edits. After delete() clears
                        // originalEntity, the next load assigns them again.
                        if (prevOrigEntity == null) { // if we haven't been through here before, just assign
                            _selectedSurgeon.update { surgeon }
                            _selectedResponsible.update { responsible }
                            _selectedEstablishment.update { establishment }
                            _selectedAuxiliary1.update { auxiliary1 }
                            _selectedAuxiliary2.update { auxiliary2 }
                            // The patient is converted to a list item using the StringsRepository
                            // resolved from Koin at this moment.
                            _selectedPatient.update { patient?.toPatientItem(get<StringsRepository>()) }
                            _refCode.update { record.refCode }
                            _procedureDescription.update { record.procedureDescription }
                            _cardiacFrequency.update { record.cardiacFrequency }
                            _respiratoryFrequency.update { record.respiratoryFrequency }
                            _temperature.update { record.temperature }
                            _crt.update { record.crt }
                            _hoursInFasting.update { record.hoursInFasting }
                            _patientState.update { record.state }
                            _asaClassification.update { record.asaClassification }
                            _painScale.update { record.painScale }
                            _hydrationLevel.update { record.hydrationLevel }
                            _preEvalExams.update { record.preEvalExams }
                            _preEvalDrugs.update { record.preEvalDrugs }
                            _ventilation.update { record.ventilation }
                            _regionalBlock.update { record.regionalBlock }
                            _preAnestheticMedication.update { record.preanestheticMedication }
                            _anestheticInductionMedication.update { record.anestheticInductionMedication }
                            _postAnestheticMedication.update { record.postAnestheticMedication }
                            _postAnestheticComments.update { record.postAnestheticComments }
                        }
                    }
                }
                onFailure {
                    emitNotification(AnestheticRecordNotification.FailedToLoadRecord)
                }
                _loading.update { false }
            }
        }
    }

    override fun onDownloadDataSuccess() {
        emitNotification(AnestheticRecordNotification.DownloadSuccess)
    }

    override fun onDownloadDataError(error: Throwable?) {
        logger.d { "error on download: $error" }
        emitNotification(AnestheticRecordNotification.DownloadDataError)
    }

    /**
     * A missing record allows acquisition. Otherwise the end time decides, and an ended record
     * also gets its chart preview regenerated.
     */
    override fun onDataStateChanged(
        recordItem: RecordItem?,
        downloadCompleted: Boolean,
        hasData: Boolean,
    ) {
        if (recordItem == null) {
            _canAcquire.update { true }
            return
        }
        // Example: with dateEndEpoch null the result is true; with an end time set, the result is
        // false only when isWithin reports that the end is not within two hours.
        val canAcquire = canAcquire(recordItem.dateEndEpoch)
        _canAcquire.update { canAcquire }
        if (recordItem.dateEndEpoch != null) {
            generateChartPreview(id)
        }
    }

    /**
     * Saving is refused up front when validation fails. Otherwise the rebuilt entity is written on
     * the IO dispatcher.
     */
    override fun save() {
        if (!validationState.value.isValid) {
            emitNotification(AnestheticRecordNotification.FailedToSaveRecord)
            return
        } else {
            // NonCancellable lets the database write and the follow-up state updates finish even
            // if the view model's scope is cancelled, for example when the screen closes mid-save.
            scope.launch(AppDispatchers.io + NonCancellable) {
                database.saveAnestheticRecord(createEntityFromFields()).apply {
                    onSuccess { savedRecord ->
                        originalEntity.update { savedRecord }
                        // The start time and ref code are taken back from the saved record, so a
                        // generated default ref code becomes the stored value in the field. The
                        // original then matches the fields, and hasChanges turns false.
                        _selectedRecordStart.update { savedRecord.recordStart }
                        _refCode.update { savedRecord.refCode }
                        // onSaved is emitted before the RecordSaved notification.
                        _onSaved.emit(id)
                        emitNotification(AnestheticRecordNotification.RecordSaved)
                    }
                    onFailure { emitNotification(AnestheticRecordNotification.FailedToSaveRecord) }
                }
            }
        }
    }

    /**
     * Deletes by this view model's id. On success the original is cleared and observers of
     * onDeleted are told, and on failure only a notification is emitted.
     */
    override fun delete() {
        scope.launch(AppDispatchers.io) {
            database.deleteRecord(id).apply {
                onSuccess {
                    originalEntity.update { null }
                    _onDeleted.emit(Unit)
                }
                onFailure {
                    emitNotification(AnestheticRecordNotification.FailedToDeleteRecord)
                }
            }
        }
    }

    /**
     * Blank input is stored as null, so createEntityFromFields substitutes the default ref code
     * built from the start time.
     */
    fun changeRefCode(refCode: String?) {
        _refCode.update { refCode?.takeIf { it.isNotBlank() } }
    }

    fun changeProcedureDescription(procedureDescription: String?) {
        _procedureDescription.update { procedureDescription }
    }

    fun changeCardiacFrequency(cardiacFrequency: Int?) {
        _cardiacFrequency.update { cardiacFrequency }
    }

    fun changeRespiratoryFrequency(respiratoryFrequency: Int?) {
        _respiratoryFrequency.update { respiratoryFrequency }
    }

    fun changeTemperature(temperature: Float?) {
        _temperature.update { temperature }
    }

    fun changeCrt(crt: Float?) {
        _crt.update { crt }
    }

    fun changeHoursInFasting(hoursInFasting: Int?) {
        _hoursInFasting.update { hoursInFasting }
    }

    /**
     * A null selection resets the field to UNKNOWN instead of clearing it.
     */
    fun changePatientState(patientState: PatientState?) {
        _patientState.update { patientState ?: PatientState.UNKNOWN }
    }

    fun changeAsaClassification(asaClassification: ASA?) {
        _asaClassification.update { asaClassification ?: ASA.UNKNOWN }
    }

    fun changePainScale(painScale: Pain?) {
        _painScale.update { painScale ?: Pain.UNKNOWN }
    }

    fun changeHydrationLevel(hydrationLevel: Hydration?) {
        _hydrationLevel.update { hydrationLevel ?: Hydration.UNKNOWN }
    }

    fun changePreEvalExams(preEvalExams: String?) {
        _preEvalExams.update { preEvalExams }
    }

    fun changePreEvalDrugs(preEvalDrugs: String?) {
        _preEvalDrugs.update { preEvalDrugs }
    }

    fun changeVentilation(ventilation: Ventilation?) {
        _ventilation.update { ventilation ?: Ventilation.UNKNOWN }
    }

    fun changeRegionalBlock(regionalBlock: String?) {
        _regionalBlock.update { regionalBlock }
    }

    fun changePreAnestheticMedication(preAnestheticMedication: String?) {
        _preAnestheticMedication.update { preAnestheticMedication }
    }

    fun changeAnestheticInductionMedication(anestheticInductionMedication: String?) {
        _anestheticInductionMedication.update { anestheticInductionMedication }
    }

    fun changePostAnestheticMedication(postAnestheticMedication: String?) {
        _postAnestheticMedication.update { postAnestheticMedication }
    }

    fun changePostAnestheticComments(postAnestheticComments: String?) {
        _postAnestheticComments.update { postAnestheticComments }
    }

    fun changeTabIndex(index: Int) {
        _selectedTabIndex.update { index }
    }

    /**
     * Clearing happens immediately. Selecting a veterinarian loads it from the database in a
     * coroutine, and if that load fails the previous selection stays and a notification is
     * emitted.
     */
    fun changeSurgeon(veterinarianId: Uuid?) {
        if (veterinarianId == null) {
            _selectedSurgeon.update { null }
            return
        }
        scope.launch {
            database.loadVeterinarian(veterinarianId).apply {
                onSuccess { veterinarian ->
                    _selectedSurgeon.update { veterinarian }
                }
                onFailure {
                    emitNotification(AnestheticRecordNotification.FailedToLoadVeterinarian)
                }
            }
        }
    }

    /**
     * Same flow as changeSurgeon, for the first auxiliary.
     */
    fun changeAuxiliary1(veterinarianId: Uuid?) {
        if (veterinarianId == null) {
            _selectedAuxiliary1.update { null }
            return
        }
        scope.launch {
            database.loadVeterinarian(veterinarianId).apply {
                onSuccess { veterinarian ->
                    _selectedAuxiliary1.update { veterinarian }
                }
                onFailure {
                    emitNotification(AnestheticRecordNotification.FailedToLoadVeterinarian)
                }
            }
        }
    }

    /**
     * Same flow as changeSurgeon, for the second auxiliary.
     */
    fun changeAuxiliary2(veterinarianId: Uuid?) {
        if (veterinarianId == null) {
            _selectedAuxiliary2.update { null }
            return
        }
        scope.launch {
            database.loadVeterinarian(veterinarianId).apply {
                onSuccess { veterinarian ->
                    _selectedAuxiliary2.update { veterinarian }
                }
                onFailure {
                    emitNotification(AnestheticRecordNotification.FailedToLoadVeterinarian)
                }
            }
        }
    }

    fun changeAnesthesiaEnd(anesthesiaEnd: Long?) {
    }

    /**
     * Starts a download only from Idle or Error, so an active or finished download is not
     * restarted. It then suspends until the progress flow reports completion and returns false
     * only when the final state is Error.
     */
    private suspend fun downloadRecordDataIfNeeded(): Boolean {
        // check first if data downloads need to be triggered
        val currentState = dataDownloadProgress.value
        if (currentState is SyncDownloadProgress.Idle || currentState is SyncDownloadProgress.Error) {
            downloadData()
        }
        // wait for data downloads
        val downloadProgressResult = dataDownloadProgress.waitForDownloadCompletion()
        logger.d {
            "Finished record data download: recordId $id. Download progress: $downloadProgressResult"
        }
        // verify if loading of record data was successful
        return downloadProgressResult !is SyncDownloadProgress.Error
    }

    /**
     * Marks the export button busy, makes sure record data is downloaded, loads the full record
     * and all drugs, builds report data and writes the PDF to pdfPath. The button returns to Idle
     * on every path.
     */
    fun exportPdf(pdfPath: Path) {
        _pdfExportState.update { ButtonState.InProgress }
        scope.launch(AppDispatchers.io) {
            try {
                // trigger download of remote data and wait for it
                val downloadSuccess = downloadRecordDataIfNeeded()

                // A failed download ends the export without its own notification; the finally
                // block still resets the button.
                if (!downloadSuccess) {
                    return@launch
                }

                // load data
                val anestheticRecord = database.loadFullAnestheticRecord(id).getOrNull()
                if (anestheticRecord == null) {
                    emitNotification(AnestheticRecordNotification.FailedToLoadRecord)
                    return@launch
                }
                // Missing drugs are reported with the same notification as a missing record.
                val drugs = database.loadAllDrugs().getOrNull()
                if (drugs == null) {
                    emitNotification(AnestheticRecordNotification.FailedToLoadRecord)
                    return@launch
                }
                val animalRecordReportData =
                    reportDataBuilder.buildReportData(
                        fullRecord = anestheticRecord,
                        drugs = drugs,
                    )

                // use the file system from appSettings
                val fileSystem = appSettings.fileSystem
                // The PDF uses the system's default time zone and the locale currently stored in
                // preferences.
                pdfApi.buildAnestheticReportPdf(
                    recordId = id,
                    recordData = animalRecordReportData,
                    pdfSink = fileSystem.sink(pdfPath),
                    timezone = TimeZone.currentSystemDefault(),
                    locale = preferences.locale.value,
                ).apply {
                    // On failure the exception is logged and passed to the notification, so the UI
                    // can show the cause.
                    onFailure { ex ->
                        logger.e(ex) { "Failed to export record to PDF" }
                        emitNotification(
                            AnestheticRecordNotification.FailedToBuildPdf.BuildFailed(
                                ex
                            )
                        )
                    }
                    onSuccess {
                        logger.d { "Anesthetic record exported to PDF: $pdfPath" }
                        // On success the PDF is opened through the resource opener. This helper
                        // receives the temp data location and the file system the PDF was written
                        // with.
                        resourceOpener.copyToTemporaryFileIfWindowsAndOpen(
                            pdf = pdfPath,
                            tempData = appSettings.tempData,
                            openFileSystem = fileSystem,
                        )
                    }
                }
            } finally {
                // The reset sits in finally, so early returns, exceptions and cancellation all
                // leave the button usable again.
                _pdfExportState.update { ButtonState.Idle }
            }
        }
    }

    /**
     * Only asks the downloader to start; progress is observed through the download progress flows.
     */
    fun downloadData() {
        logger.d { "calling download data for record $id" }
        recordDataDownloader.downloadRecordData(recordId = id)
    }

    /**
     * Reports true when there is no end time. When there is one, it reports false only if the end
     * instant is not within two hours according to isWithin.
     */
    private fun canAcquire(dateEndEpoch: Long?): Boolean {
        if (dateEndEpoch != null) {
            val dateEnd = Instant.fromEpochMilliseconds(dateEndEpoch)
            if (!dateEnd.isWithin(2.toDuration(DurationUnit.HOURS))) {
                return false
            }
        } else {
            return true
        }
        return true
    }

    /**
     * Only the delegated chart view model is disposed here.
     */
    override fun onDispose() {
        chartVM.onDispose()
    }

    /**
     * Overridden explicitly so the calls in this class go straight to chartVM.
     */
    override fun generateChartPreview(recordId: Uuid) =
        chartVM.generateChartPreview(recordId)

    /**
     * Used as the base record when nothing has been loaded. It takes a single timestamp for both
     * the start time and the default ref code, and uses this view model's id as the record's id.
     */
    internal fun createEmpty(): AnestheticRecord {
        val now = nowUtc()
        return AnestheticRecord(
            dateStart = now,
            dateEnd = null,
            anestheticInductionMedication = null,
            asaClassification = ASA.UNKNOWN,
            auxiliary1 = null,
            auxiliary2 = null,
            cardiacFrequency = null,
            crt = null,
            establishment = null,
            hoursInFasting = null,
            hydrationLevel = Hydration.UNKNOWN,
            painScale = Pain.UNKNOWN,
            patient = null,
            postAnestheticComments = null,
            postAnestheticMedication = null,
            preEvalDrugs = null,
            preEvalExams = null,
            preanestheticMedication = null,
            procedureDescription = null,
            regionalBlock = null,
            respiratoryFrequency = null,
            responsible = null,
            state = PatientState.UNKNOWN,
            surgeon = null,
            temperature = null,
            ventilation = Ventilation.UNKNOWN,
            refCode = createDefaultRefCode(now),
            null,
            null,
            null,
            id,
            false,
            0L,
            0L,
            null,
            null,
            null,
            null,
        )
    }
}
