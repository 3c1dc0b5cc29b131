/*
 * Backs the screen for viewing and editing one anesthetic record. Each editable value lives in its
 * own private MutableStateFlow with a read-only view. loadRecord fills these flows from the
 * database, and createEntityFromFields folds them back onto the loaded record for saving and for
 * change detection. Registration events and database observations drive reloads, the data
 * download, whether acquisition is allowed and the chart preview, and chart work is forwarded to a
 * separate chart view model. exportPdf makes sure the record data is downloaded, then loads the
 * full record and the drug list, writes a PDF to the chosen path and opens it.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic

import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant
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
import okio.Path
import org.koin.core.component.get
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.viewModels.records.BaseRecordProfileViewModel
import vet.inpulse.app.registration.views.records.anesthetic.AnestheticRecordTabs
import vet.inpulse.app.shared.pdf.anesthetic.AnestheticReportPdfModelAssembler
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.sync.utils.waitForDownloadCompletion
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.app.shared.utils.copyToTemporaryFileIfWindowsAndOpen
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.app.shared.utils.toPatientItem
import vet.inpulse.app.shared.viewModels.AnestheticReportChartViewModel
import vet.inpulse.app.shared.viewModels.AnestheticReportChartViewModelImpl
import vet.inpulse.app.shared.viewModels.ChartPreviewState
import vet.inpulse.app.shared.views.ButtonState
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.ASA
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.model.FullAnestheticRecord
import vet.inpulse.core.models.model.Hydration
import vet.inpulse.core.models.model.Pain
import vet.inpulse.core.models.model.PatientState
import vet.inpulse.core.models.model.RecordItem
import vet.inpulse.core.models.model.Ventilation
import vet.inpulse.core.models.model.Veterinarian
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.core.pdfBuilder.shared.builders.anesthetic.AnestheticReportPdfBuilder
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult

/**
 * Ties the record profile base class to anesthetic records and also implements the chart view
 * model interface by forwarding each chart call to chartVM. The base class supplies id, scope,
 * database, originalEntity, the selected patient, responsible, establishment and start flows, and
 * the notification, save and delete channels.
 */
class AnestheticRecordProfileViewModel(
    id: Uuid,
    private val chartVM: AnestheticReportChartViewModel = AnestheticReportChartViewModelImpl(),
) : BaseRecordProfileViewModel<
    AnestheticRecordNotification,
    AnestheticRecordProfileValidationState,
    AnestheticRecord,
    >(id),
    AnestheticReportChartViewModel {

    /**
     * These dependencies are resolved through Koin `by inject()`, so each is looked up lazily on
     * first access rather than at construction.
     */
    private val resourceOpener: ResourceOpener by inject()
    private val pdfBuilder: AnestheticReportPdfBuilder by inject()
    private val pdfModelAssembler: AnestheticReportPdfModelAssembler by inject()
    private val preferences: AppPreferences by inject()

    /**
     * There's nothing to validate right now.
     */
    override val validationState: StateFlow<AnestheticRecordProfileValidationState> =
        MutableStateFlow(AnestheticRecordProfileValidationState)

    /**
     * Every editable field follows one pattern. The change* functions write the private flow,
     * loadRecord writes it only on the first load, and createEntityFromFields and hasChanges read
     * it. A new field needs all of these plus an entry in the hasChanges combine list.
     */
    private val _refCode = MutableStateFlow<String?>(null)
    val refCode: StateFlow<String?> = _refCode.asStateFlow()

    private val _procedureDescription = MutableStateFlow<String?>(null)
    val procedureDescription: StateFlow<String?> = _procedureDescription.asStateFlow()

    private val _cardiacFrequency = MutableStateFlow<Int?>(null)
    val cardiacFrequency: StateFlow<Int?> = _cardiacFrequency.asStateFlow()

    private val _respiratoryFrequency = MutableStateFlow<Int?>(null)
    val respiratoryFrequency: StateFlow<Int?> = _respiratoryFrequency.asStateFlow()

    private val _temperature = MutableStateFlow<Float?>(null)
    val temperature: StateFlow<Float?> = _temperature.asStateFlow()

    private val _crt = MutableStateFlow<Float?>(null)
    val crt: StateFlow<Float?> = _crt.asStateFlow()

    private val _hoursInFasting = MutableStateFlow<Int?>(null)
    val hoursInFasting: StateFlow<Int?> = _hoursInFasting.asStateFlow()

    private val _patientState = MutableStateFlow(PatientState.UNKNOWN)
    val patientState: StateFlow<PatientState> = _patientState.asStateFlow()

    private val _asaClassification = MutableStateFlow(ASA.UNKNOWN)
    val asaClassification: StateFlow<ASA> = _asaClassification.asStateFlow()

    private val _painScale = MutableStateFlow(Pain.UNKNOWN)
    val painScale: StateFlow<Pain> = _painScale.asStateFlow()

    private val _hydrationLevel = MutableStateFlow(Hydration.UNKNOWN)
    val hydrationLevel: StateFlow<Hydration> = _hydrationLevel.asStateFlow()

    private val _preEvalExams = MutableStateFlow<String?>(null)
    val preEvalExams: StateFlow<String?> = _preEvalExams.asStateFlow()

    private val _preEvalDrugs = MutableStateFlow<String?>(null)
    val preEvalDrugs: StateFlow<String?> = _preEvalDrugs.asStateFlow()

    private val _ventilation = MutableStateFlow(Ventilation.UNKNOWN)
    val ventilation: StateFlow<Ventilation> = _ventilation.asStateFlow()

    private val _regionalBlock = MutableStateFlow<String?>(null)
    val regionalBlock: StateFlow<String?> = _regionalBlock.asStateFlow()

    private val _preAnestheticMedication = MutableStateFlow<String?>(null)
    val preAnestheticMedication: StateFlow<String?> = _preAnestheticMedication.asStateFlow()

    private val _anestheticInductionMedication = MutableStateFlow<String?>(null)
    val anestheticInductionMedication: StateFlow<String?> = _anestheticInductionMedication.asStateFlow()

    private val _postAnestheticMedication = MutableStateFlow<String?>(null)
    val postAnestheticMedication: StateFlow<String?> = _postAnestheticMedication.asStateFlow()

    private val _postAnestheticComments = MutableStateFlow<String?>(null)
    val postAnestheticComments: StateFlow<String?> = _postAnestheticComments.asStateFlow()

    /**
     * The veterinarian selections hold whole objects so their names can be shown. Only their ids
     * are copied into the record by createEntityFromFields.
     */
    private val _selectedSurgeon = MutableStateFlow<Veterinarian?>(null)
    val selectedSurgeon: StateFlow<Veterinarian?> = _selectedSurgeon.asStateFlow()
    /**
     * Shared eagerly, so the name is available as soon as the view model exists. It is an empty
     * string whenever no surgeon is selected; the two auxiliary name flows below work the same
     * way.
     */
    val surgeonName = _selectedSurgeon.map { it?.name ?: "" }.stateIn(scope, SharingStarted.Eagerly, "")

    private val _selectedAuxiliary1 = MutableStateFlow<Veterinarian?>(null)
    val selectedAuxiliary1: StateFlow<Veterinarian?> = _selectedAuxiliary1.asStateFlow()
    val auxiliary1Name = _selectedAuxiliary1.map { it?.name ?: "" }.stateIn(scope, SharingStarted.Eagerly, "")

    private val _selectedAuxiliary2 = MutableStateFlow<Veterinarian?>(null)
    val selectedAuxiliary2: StateFlow<Veterinarian?> = _selectedAuxiliary2.asStateFlow()
    val auxiliary2Name = _selectedAuxiliary2.map { it?.name ?: "" }.stateIn(scope, SharingStarted.Eagerly, "")

    /**
     * Epoch milliseconds of the record's end. Unlike most fields, it is overwritten from the
     * stored recordEnd on every load, not only the first.
     */
    private val _selectedAnesthesiaEnd = MutableStateFlow<Long?>(null)
    val selectedAnesthesiaEnd: StateFlow<Long?> = _selectedAnesthesiaEnd.asStateFlow()

    /**
     * Refreshed from the stored record on every load, so it reflects the latest sync outcome even
     * after the user has edited fields.
     */
    private val _syncError = MutableStateFlow<String?>(null)
    val syncError: StateFlow<String?> = _syncError.asStateFlow()

    private val _canAcquire = MutableStateFlow(false) // Updated from the record's end time once its data state is known
    val canAcquire: StateFlow<Boolean> = _canAcquire.asStateFlow()

    /**
     * The screen opens on the INFO tab. changeTabIndex stores whatever index it is given.
     */
    private val _selectedTabIndex = MutableStateFlow(AnestheticRecordTabs.INFO.index)
    val selectedTabIndex: StateFlow<Int> = _selectedTabIndex.asStateFlow()

    /**
     * Goes to InProgress while exportPdf runs and is reset to Idle in its finally block, whatever
     * the outcome.
     */
    private val _pdfExportState = MutableStateFlow<ButtonState>(ButtonState.Idle)
    val pdfExportState: StateFlow<ButtonState> = _pdfExportState.asStateFlow()

    /**
     * Tracks this record's download in the downloader, starting from Idle for this id until the
     * downloader emits.
     */
    val streamDownloadProgress = recordDataDownloader
        .observeDownload(id)
        .stateIn(scope, SharingStarted.Eagerly, SyncDownloadProgress.Idle(id))

    /**
     * The listed flows act only as triggers. The lambda ignores their values, except the first,
     * and rebuilds the current record from the fields, so a field missing from this list will not
     * update hasChanges when edited. With more than a handful of flows, combine hands the lambda
     * an untyped array.
     */
    override val hasChanges = combine(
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
        // Normalizes the fields that must not count as user changes
        fun AnestheticRecord.withIgnoredFields(current: AnestheticRecord): AnestheticRecord = copy(
            recordStart = 0L,
            refCode = this.refCode?.takeIf { !it.isBlank() } ?: createDefaultRefCode(current.recordStart),
            lastModified = 0L,
            serverSyncTime = 0L,
        )

        // Index 0 is originalEntity only because it is first in the list above; reordering the
        // list would break this cast. With no stored record yet, the comparison is against a fresh
        // empty record.
        val original = (values[0] as AnestheticRecord?) ?: createEmpty()
        val current = createEntityFromFields()
        // Both sides zero out recordStart, lastModified and serverSyncTime, and take their default
        // refCode from the current record's start. For example, a stored record with no code and
        // fields that fell back to a default code compare as equal, and a change to the start date
        // alone does not make this true.
        original.withIgnoredFields(current) != current.withIgnoredFields(current)
    }.stateIn(scope, SharingStarted.Eagerly, false)

    init {
        logger.t { "Loading AnestheticRecordProfile ViewModel with id: $id" }

        // A picked patient, establishment or veterinarian goes to its field; every event for this
        // id also reloads the record. Because of the first-load check in loadRecord, this
        // refreshes the original without overwriting edits.
        scope.launch {
            eventBus.observeEvents(id) {
                handleRegistrationEvent(it)
                loadRecord(this@AnestheticRecordProfileViewModel.id)
            }
        }

        observeRecordAndDownloadProgressToUpdateStates()
    }

    override val chartPreviewState: StateFlow<ChartPreviewState>
        get() = chartVM.chartPreviewState

    /**
     * Starts from the stored record, or an empty one, so id and sync fields carry over unchanged
     * and only the edited fields are replaced. The result feeds both save and hasChanges.
     */
    override fun createEntityFromFields(): AnestheticRecord {
        val originalEntity = originalEntity.value ?: createEmpty()
        // With no start selected, each call takes the current time, so two calls before a start is
        // chosen can produce different starts and default codes.
        val recordStart = selectedRecordStart.value ?: nowUtc()

        return originalEntity.copy(
            cardiacFrequency = cardiacFrequency.value,
            recordEnd = selectedAnesthesiaEnd.value,
            recordStart = recordStart,
            refCode = refCode.value ?: createDefaultRefCode(recordStart),
            procedureDescription = procedureDescription.value,
            crt = crt.value,
            patientId = selectedPatient.value?.id,
            temperature = temperature.value,
            hoursInFasting = hoursInFasting.value,
            hydrationLevel = hydrationLevel.value,
            state = patientState.value,
            asaClassification = asaClassification.value,
            respiratoryFrequency = respiratoryFrequency.value,
            painScale = painScale.value,
            ventilation = ventilation.value,
            regionalBlock = regionalBlock.value?.takeIf { it.isNotBlank() },
            preanestheticMedication = preAnestheticMedication.value?.takeIf { it.isNotBlank() },
            anestheticInductionMedication = anestheticInductionMedication.value?.takeIf { it.isNotBlank() },
            postAnestheticMedication = postAnestheticMedication.value?.takeIf { it.isNotBlank() },
            responsibleId = selectedResponsible.value?.id,
            establishmentId = selectedEstablishment.value?.id,
            surgeonId = selectedSurgeon.value?.id,
            auxiliary1Id = selectedAuxiliary1.value?.id,
            auxiliary2Id = selectedAuxiliary2.value?.id,
            postAnestheticComments = postAnestheticComments.value?.takeIf { it.isNotBlank() },
            preEvalExams = preEvalExams.value?.takeIf { it.isNotBlank() },
            preEvalDrugs = preEvalDrugs.value?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * The record is re-emitted whenever any of drug infusions, monitor events or NIBP results
     * changes, so the data state is re-evaluated as the acquisition adds to them.
     */
    override fun observeRecord(id: Uuid): Flow<RecordItem?> = combine(
        database.observeDrugInfusions(id),
        database.observeMonitorEvents(id),
        database.observeNibpResults(id),
        database.observeRecord(id),
    ) { _, _, _, record ->
        record
    }

    /**
     * Only the chart view model is disposed here.
     */
    override fun onDispose() {
        chartVM.onDispose()
    }

    /**
     * Runs on every registration event as well as at startup. Whether this is the first load is
     * judged by originalEntity being null at the start of the coroutine. That check decides both
     * the loading indicator and whether stored values overwrite the edit fields.
     */
    override fun loadRecord(id: Uuid) {
        scope.launch {
            val isFirstTimeLoading = originalEntity.value == null
            // Only the first load shows the loading indicator, so reloads triggered by events do
            // not flash it.
            if (isFirstTimeLoading) _loading.update { true }
            val result = database.loadFullAnestheticRecord(id)
            if (result.isSuccess) {
                val record = result.getOrThrow()
                val originalEntityBefore = originalEntity.value
                // The original is replaced on every successful load, so hasChanges always compares
                // the user's edits with the latest stored state. A successful result with no
                // record sets the original to null.
                originalEntity.update { record?.record }
                record?.let {
                    /**
                     * A record with a data URL starts its data download as soon as it loads.
                     */
                    if (record.record.dataUrl != null) downloadData()
                    /**
                     * A finished record, one that has an end time, gets its chart preview built
                     * from the full record just loaded.
                     */
                    if (record.record.recordEnd != null) generateChartPreview(it)
                    /**
                     * The start, end and sync error are refreshed on every load, even when the
                     * user has edited them.
                     */
                    _selectedRecordStart.update { record.record.recordStart }
                    _selectedAnesthesiaEnd.update { record.record.recordEnd }
                    _syncError.update { record.record.syncError }

                    /**
                     * Stored values are copied into the edit fields only when no original existed
                     * before this load. Later reloads therefore keep unsaved edits in place.
                     */
                    if (originalEntityBefore == null) {
                        _selectedSurgeon.update { record.surgeon }
                        _selectedResponsible.update { record.responsible }
                        _selectedEstablishment.update { record.establishment }
                        _selectedAuxiliary1.update { record.auxiliary1 }
                        _selectedAuxiliary2.update { record.auxiliary2 }
                        // The patient is converted to the list item form using a StringsRepository
                        // fetched from Koin at this point.
                        _selectedPatient.update { record.patient?.toPatientItem(get<StringsRepository>()) }
                        _refCode.update { record.record.refCode }
                        _procedureDescription.update { record.record.procedureDescription }
                        _cardiacFrequency.update { record.record.cardiacFrequency }
                        _respiratoryFrequency.update { record.record.respiratoryFrequency }
                        _temperature.update { record.record.temperature }
                        _crt.update { record.record.crt }
                        _hoursInFasting.update { record.record.hoursInFasting }
                        _patientState.update { record.record.state }
                        _asaClassification.update { record.record.asaClassification }
                        _painScale.update { record.record.painScale }
                        _hydrationLevel.update { record.record.hydrationLevel }
                        _preEvalExams.update { record.record.preEvalExams }
                        _preEvalDrugs.update { record.record.preEvalDrugs }
                        _ventilation.update { record.record.ventilation }
                        _regionalBlock.update { record.record.regionalBlock }
                        _preAnestheticMedication.update { record.record.preanestheticMedication }
                        _anestheticInductionMedication.update { record.record.anestheticInductionMedication }
                        _postAnestheticMedication.update { record.record.postAnestheticMedication }
                        _postAnestheticComments.update { record.record.postAnestheticComments }
                    }
                }
            }
            // A failed load leaves every field and the original untouched and only notifies the
            // screen.
            if (result.isFailure) emitNotification(AnestheticRecordNotification.FailedToLoadRecord)

            // Closes the indicator only if this call opened it.
            if (isFirstTimeLoading) _loading.update { false }
        }
    }

    /**
     * Called with the record as it is observed. Only the record's end time is used here.
     */
    override fun onDataStateChanged(
        recordItem: RecordItem?,
        downloadCompleted: Boolean,
        hasData: Boolean,
    ) {
        // With no record found, acquisition is allowed.
        if (recordItem == null) {
            _canAcquire.update { true }
            return
        }

        // An open record, one with a null end, can always acquire. A finished one is judged by
        // canAcquire below.
        val acquire = recordItem.dateEndEpoch.canAcquire()
        _canAcquire.update { acquire }
        // Once a record has an end, its chart preview is rebuilt from this view model's id each
        // time the data state changes.
        if (recordItem.dateEndEpoch != null) {
            generateChartPreview(id)
        }
    }

    override fun onDownloadDataSuccess() {
        emitNotification(AnestheticRecordNotification.DownloadSuccess)
    }

    /**
     * The error is only logged at debug level; the screen receives a generic download error
     * notification.
     */
    override fun onDownloadDataError(error: Throwable?) {
        logger.d { "error on download: $error" }
        emitNotification(AnestheticRecordNotification.DownloadDataError)
    }

    /**
     * Saves the fields as built by createEntityFromFields. On success the saved record becomes the
     * new original, so hasChanges returns to false.
     */
    override fun save() {
        // When validation fails, the save is refused and a save failure is reported without
        // touching the database.
        if (!validationState.value.isValid) {
            emitNotification(AnestheticRecordNotification.FailedToSaveRecord)
            return
        }

        // NonCancellable lets the write and its follow-up state updates finish even if the scope
        // is cancelled, for example when the screen closes right after saving.
        scope.launch(AppDispatchers.io + NonCancellable) {
            val toSave = database.saveAnestheticRecord(createEntityFromFields())
            if (toSave.isSuccess) {
                val record = toSave.getOrThrow()
                originalEntity.update { record }
                _selectedRecordStart.update { record.recordStart }
                // Brings the stored code, possibly a generated default, back into the field so it
                // shows after saving.
                _refCode.update { record.refCode }
                // The saved signal is emitted before the success notification.
                _onSaved.emit(id)
                emitNotification(AnestheticRecordNotification.RecordSaved)
            }

            if (toSave.isFailure) {
                emitNotification(AnestheticRecordNotification.FailedToSaveRecord)
            }
        }
    }

    /**
     * On success the original is cleared before observers are told of the deletion.
     */
    override fun delete() {
        scope.launch(AppDispatchers.io) {
            val delete = database.deleteRecord(id)
            if (delete.isSuccess) {
                originalEntity.update { null }
                _onDeleted.emit(Unit)
            }

            if (delete.isFailure) {
                emitNotification(AnestheticRecordNotification.FailedToDeleteRecord)
            }
        }
    }

    /**
     * Updates the reference code when the user updates it.
     */
    fun changeRefCode(refCode: String?) {
        // Blank or whitespace-only input becomes null, which makes createEntityFromFields fall
        // back to the default code derived from the start.
        _refCode.update { refCode.takeIf { !it.isNullOrBlank() } }
    }

    /**
     * Updates the procedure description when the user updates it.
     */
    fun changeProcedureDescription(procedureDescription: String?) {
        _procedureDescription.update { procedureDescription }
    }

    /**
     * Updates the cardiac frequency when the user updates it.
     */
    fun changeCardiacFrequency(cardiacFrequency: Int?) {
        _cardiacFrequency.update { cardiacFrequency }
    }

    /**
     * Updates the respiratory frequency when the user updates it.
     */
    fun changeRespiratoryFrequency(respiratoryFrequency: Int?) {
        _respiratoryFrequency.update { respiratoryFrequency }
    }

    /**
     * Updates the temperature when the user updates it.
     */
    fun changeTemperature(temperature: Float?) {
        _temperature.update { temperature }
    }

    /**
     * Updates the crt when the user updates it.
     */
    fun changeCrt(crt: Float?) {
        _crt.update { crt }
    }

    /**
     * Updates the hoursInFasting when the user updates it.
     */
    fun changeHoursInFasting(hoursInFasting: Int?) {
        _hoursInFasting.update { hoursInFasting }
    }

    /**
     * Updates the patientState when the user updates it.
     */
    fun changePatientState(patientState: PatientState?) {
        // A null selection becomes UNKNOWN, so the flow never holds null. The ASA, pain, hydration
        // and ventilation setters below do the same.
        _patientState.update { patientState ?: PatientState.UNKNOWN }
    }

    /**
     * Updates the asaClassification when the user updates it.
     */
    fun changeAsaClassification(asaClassification: ASA?) {
        _asaClassification.update { asaClassification ?: ASA.UNKNOWN }
    }

    /**
     * Updates the painScale when the user updates it.
     */
    fun changePainScale(painScale: Pain?) {
        _painScale.update { painScale ?: Pain.UNKNOWN }
    }

    /**
     * Updates the hydrationLevel when the user updates it.
     */
    fun changeHydrationLevel(hydrationLevel: Hydration?) {
        _hydrationLevel.update { hydrationLevel ?: Hydration.UNKNOWN }
    }

    /**
     * Updates the preEvalExams when the user updates it.
     */
    fun changePreEvalExams(preEvalExams: String?) {
        _preEvalExams.update { preEvalExams }
    }

    /**
     * Updates the preEvalDrugs when the user updates it.
     */
    fun changePreEvalDrugs(preEvalDrugs: String?) {
        _preEvalDrugs.update { preEvalDrugs }
    }

    /**
     * Updates the ventilation when the user updates it.
     */
    fun changeVentilation(ventilation: Ventilation?) {
        _ventilation.update { ventilation ?: Ventilation.UNKNOWN }
    }

    /**
     * Updates the regionalBlock when the user updates it.
     */
    fun changeRegionalBlock(regionalBlock: String?) {
        _regionalBlock.update { regionalBlock }
    }

    /**
     * Updates the preAnestheticMedication when the user updates it.
     */
    fun changePreAnestheticMedication(preAnestheticMedication: String?) {
        _preAnestheticMedication.update { preAnestheticMedication }
    }

    /**
     * Updates the anestheticInductionMedication when the user updates it.
     */
    fun changeAnestheticInductionMedication(anestheticInductionMedication: String?) {
        _anestheticInductionMedication.update { anestheticInductionMedication }
    }

    /**
     * Updates the postAnestheticMedication when the user updates it.
     */
    fun changePostAnestheticMedication(postAnestheticMedication: String?) {
        _postAnestheticMedication.update { postAnestheticMedication }
    }

    /**
     * Updates the postAnestheticComments when the user updates it.
     */
    fun changePostAnestheticComments(postAnestheticComments: String?) {
        _postAnestheticComments.update { postAnestheticComments }
    }

    fun changeTabIndex(index: Int) {
        _selectedTabIndex.update { index }
    }

    /**
     * Clearing happens at once. Choosing a veterinarian loads it asynchronously, and the selection
     * changes only after the load succeeds.
     */
    fun changeSurgeon(veterinarianId: Uuid?) {
        if (veterinarianId == null) {
            _selectedSurgeon.update { null }
        } else {
            scope.launch {
                val surgeon = database.loadVeterinarian(veterinarianId)
                if (surgeon.isSuccess) {
                    _selectedSurgeon.update { surgeon.getOrNull() }
                }

                // When the load fails, the previous selection is kept and the screen is notified.
                if (surgeon.isFailure) {
                    emitNotification(AnestheticRecordNotification.FailedToLoadVeterinarian)
                }
            }
        }
    }

    /**
     * Works the same way as changeSurgeon, for the first auxiliary slot.
     */
    fun changeAuxiliary1(veterinarianId: Uuid?) {
        if (veterinarianId == null) {
            _selectedAuxiliary1.update { null }
        } else {
            scope.launch {
                val auxiliary1 = database.loadVeterinarian(veterinarianId)
                if (auxiliary1.isSuccess) {
                    _selectedAuxiliary1.update { auxiliary1.getOrNull() }
                }

                if (auxiliary1.isFailure) {
                    emitNotification(AnestheticRecordNotification.FailedToLoadVeterinarian)
                }
            }
        }
    }

    /**
     * Works the same way as changeSurgeon, for the second auxiliary slot.
     */
    fun changeAuxiliary2(veterinarianId: Uuid?) {
        if (veterinarianId == null) {
            _selectedAuxiliary2.update { null }
        } else {
            scope.launch {
                val auxiliary2 = database.loadVeterinarian(veterinarianId)
                if (auxiliary2.isSuccess) {
                    _selectedAuxiliary2.update { auxiliary2.getOrNull() }
                }

                if (auxiliary2.isFailure) {
                    emitNotification(AnestheticRecordNotification.FailedToLoadVeterinarian)
                }
            }
        }
    }

    fun changeAnesthesiaEnd(anesthesiaEnd: Long?) {
    }

    /**
     * Downloads the record data if it is not already downloaded hasn't been attempted previously.
     * If it has been attempted and failed, it will retry the download.
     */
    private suspend fun downloadRecordDataIfNeeded(): Boolean {
        // A new download starts only from Idle or Error. States already in progress or finished
        // are left alone, so repeated exports do not start duplicate downloads.
        when (dataDownloadProgress.value) {
            is SyncDownloadProgress.Idle,
            is SyncDownloadProgress.Error,
            -> downloadData()

            is SyncDownloadProgress.Preparing,
            is SyncDownloadProgress.Downloading,
            is SyncDownloadProgress.Completed,
            is SyncDownloadProgress.AlreadyDownloaded,
            -> Unit // All in good terms
        }

        // Suspends until the download progress reaches a finished state, so the caller continues
        // only after the data has settled.
        val state = dataDownloadProgress.waitForDownloadCompletion()

        logger.d { "Finished record data download: recordId $id. Download progress: $state" }

        // If the download was successful, we will have a known state and can export the PDF
        return state !is SyncDownloadProgress.Error
    }

    /**
     * Runs on the io dispatcher. It downloads the record data if needed, reloads the full record
     * and the drug list, builds the PDF into pdfPath and opens it. Failures are reported as
     * notifications rather than thrown.
     */
    fun exportPdf(pdfPath: Path) {
        scope.launch(AppDispatchers.io) {
            try {
                // The finally block below resets this state, including on the early return when
                // the download fails.
                _pdfExportState.update { ButtonState.InProgress }
                val downloaded = downloadRecordDataIfNeeded()
                // When the download ended in an error, the export stops here without loading the
                // record.
                if (!downloaded) return@launch

                val record = database.loadFullAnestheticRecord(id)
                // The drugs are loaded only when the record loaded. Either one missing leads to
                // the load failure notification below.
                val drugs = record.getOrNull()?.let { database.loadAllDrugs().getOrNull() }

                if (record.getOrNull() != null && drugs != null) {
                    // The user's current temperature unit is passed to the assembler, so the PDF
                    // follows the current preference.
                    val currentTempUnit = preferences.selectedTemperatureUnit.value
                    val fileSystem = appSettings.fileSystem
                    val reportPage = pdfModelAssembler.assembleModel(record.getOrNull()!!, drugs, currentTempUnit)
                    // The PDF is written through an okio sink opened on the chosen path of the app
                    // file system.
                    val result = pdfBuilder.generateReportPdf(
                        data = reportPage,
                        output = fileSystem.sink(pdfPath),
                    )
                    when (result) {
                        is ReportPdfBuilderResult.Error -> {
                            // The builder's error message is wrapped in an Exception so it can be
                            // logged and passed in the notification.
                            val exception = Exception(result.message)
                            logger.e(exception) { "Failed to export anesthetic record to PDF." }
                            emitNotification(
                                AnestheticRecordNotification.FailedToBuildPdf.BuildFailed(exception),
                            )
                        }
                        is ReportPdfBuilderResult.NetworkError -> {
                            // A network error without a cause still gets an exception, so the
                            // notification always carries one.
                            val exception = result.cause ?: Exception("Unknown network error")
                            logger.w(exception) { "Failed to export anesthetic record to PDF due a NetworkError." }
                            emitNotification(
                                AnestheticRecordNotification.FailedToBuildPdf.BuildFailed(exception),
                            )
                        }
                        ReportPdfBuilderResult.Success -> {
                            logger.d { "Anesthetic record exported to PDF: $pdfPath" }
                            // Opening the file is handed to the resource opener together with the
                            // app's temporary data folder and the same file system.
                            resourceOpener.copyToTemporaryFileIfWindowsAndOpen(
                                path = pdfPath,
                                tempFolder = appSettings.tempData,

                                fileSystem = fileSystem,
                            )
                        }
                    }
                } else {
                    // Reached when either the full record or the drug list failed to load.
                    emitNotification(AnestheticRecordNotification.FailedToLoadRecord)
                }
            } catch (ex: Exception) {
                // Any exception from downloading, loading, assembling or writing ends here and is
                // reported as a build failure.
                logger.e(ex) { "Failed to export anesthetic record to PDF; stacktrace: ${ex.stackTraceToString()}" }
                emitNotification(AnestheticRecordNotification.FailedToBuildPdf.BuildFailed(ex))
            } finally {
                _pdfExportState.update { ButtonState.Idle }
            }
        }
    }

    /**
     * Asks the downloader to fetch this record's data. The resulting progress shows up through the
     * download progress flows.
     */
    fun downloadData() {
        logger.d { "calling download data for record $id" }
        recordDataDownloader.downloadRecordData(id)
    }

    /**
     * A null end, meaning a record still in progress, always allows acquisition. Otherwise the end
     * instant is tested against a two-hour window with isWithin.
     */
    private fun Long?.canAcquire(): Boolean {
        if (this == null) return true
        val instant = Instant.fromEpochMilliseconds(this)

        return instant.isWithin(2.hours)
    }

    /**
     * This overload and the next one let callers rebuild the preview either from an id or from a
     * full record already loaded, as loadRecord does.
     */
    override fun generateChartPreview(recordId: Uuid) {
        chartVM.generateChartPreview(recordId)
    }

    override fun generateChartPreview(fullRecord: FullAnestheticRecord) {
        chartVM.generateChartPreview(fullRecord)
    }

    override fun generateLiveChartPreview(recordId: Uuid, period: Duration) {
        chartVM.generateLiveChartPreview(recordId, period)
    }

    override fun stopLiveChartPreview() {
        chartVM.stopLiveChartPreview()
    }

    /**
     * Builds a blank record for this view model's id, with every enum set to UNKNOWN and a default
     * code taken from the same current time used as the start. It serves as the original when
     * nothing is stored yet.
     */
    private fun createEmpty(): AnestheticRecord {
        val now = nowUtc()
        return AnestheticRecord(
            recordStart = now,
            recordEnd = null,
            anestheticInductionMedication = null,
            asaClassification = ASA.UNKNOWN,
            auxiliary1Id = null,
            auxiliary2Id = null,
            cardiacFrequency = null,
            crt = null,
            establishmentId = null,
            hoursInFasting = null,
            hydrationLevel = Hydration.UNKNOWN,
            painScale = Pain.UNKNOWN,
            patientId = null,
            postAnestheticComments = null,
            postAnestheticMedication = null,
            preEvalDrugs = null,
            preEvalExams = null,
            preanestheticMedication = null,
            procedureDescription = null,
            regionalBlock = null,
            respiratoryFrequency = null,
            responsibleId = null,
            state = PatientState.UNKNOWN,
            surgeonId = null,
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
