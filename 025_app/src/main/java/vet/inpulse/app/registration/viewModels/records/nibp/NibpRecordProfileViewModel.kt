/*
 * Backs the profile screen of one NIBP record: it loads the stored record and its people and
 * places, keeps the editable text fields, and builds a candidate record from them for change
 * detection and saving. Database changes to the record, its results or data availability call
 * loadRecord again and pass the saved measurements to the shared charts object, whose results feed
 * both the hasChanges flag and the saved statistics. Editable fields are filled from the database
 * only on the first successful load, so later reloads keep the user's edits. PDF export first
 * makes sure the record data is downloaded, then reloads the full record and writes the report to
 * the given path.
 */
package vet.inpulse.app.registration.viewModels.records.nibp

import vet.inpulse.app.registration.RegistrationAppEvent
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okio.Path
import org.koin.core.component.get
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.viewModels.records.BaseRecordProfileViewModel
import vet.inpulse.app.shared.nibp.viewModels.InMemoryNibpHistoryCache
import vet.inpulse.app.shared.nibp.viewModels.NibpAllCharts
import vet.inpulse.app.shared.nibp.viewModels.NibpAllChartsImpl
import vet.inpulse.app.shared.pdf.nibp.NibpReportPdfModelAssembler
import vet.inpulse.app.shared.sync.utils.waitForDownloadCompletion
import vet.inpulse.app.shared.utils.combineAndCollect
import vet.inpulse.app.shared.utils.toPatientItem
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.app.shared.utils.copyToTemporaryFileIfWindowsAndOpen
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.app.shared.views.ButtonState
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.NibpCalculator
import vet.inpulse.core.models.model.NibpRecord
import vet.inpulse.core.models.model.RecordItem
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.core.models.utils.printStatistics
import vet.inpulse.core.pdfBuilder.shared.builders.nibp.NibpReportPdfBuilder
import vet.inpulse.core.pdfBuilder.shared.models.ReportPdfBuilderResult

/**
 * Screen state for the NIBP record identified by id, built on the shared record profile base with
 * NIBP notifications, validation and entity types.
 */
class NibpRecordProfileViewModel(
    id: Uuid,
) : BaseRecordProfileViewModel<NibpRecordProfileNotification, NibpRecordProfileValidationState, NibpRecord>(
    id = id,
) {
    private val stringsRepo: StringsRepository by inject()
    private val nibpCalculator: NibpCalculator by inject()
    private val pdfBuilder: NibpReportPdfBuilder by inject()
    private val resourceOpener: ResourceOpener by inject()
    private val pdfModelAssembler: NibpReportPdfModelAssembler by inject()

    /**
     * The charts run in this view model's scope and are tied to the same record id; their results
     * and measurements are read back when building the entity to save. The history cache is
     * created with Int.MAX_VALUE as its size argument.
     */
    val allCharts: NibpAllCharts = NibpAllChartsImpl(
        scope,
        recordId = id,
        fullDataCache = InMemoryNibpHistoryCache(Int.MAX_VALUE)
    )

    /**
     * Starts with the single validation value and nothing in this class changes it, so save
     * depends only on that value's isValid.
     */
    override val validationState: MutableStateFlow<NibpRecordProfileValidationState> = MutableStateFlow(
        NibpRecordProfileValidationState
    )

    /**
     * Null means the user has not set a code; createEntityFromFields then substitutes the default
     * code derived from the record start.
     */
    private val _refCode: MutableStateFlow<String?> = MutableStateFlow(null)
    val refCode: StateFlow<String?> = _refCode.asStateFlow()
    private val _drugsInCourse: MutableStateFlow<String?> = MutableStateFlow(null)
    val drugsInCourse: StateFlow<String?> = _drugsInCourse.asStateFlow()
    private val _comments: MutableStateFlow<String?> = MutableStateFlow(null)
    val comments: StateFlow<String?> = _comments.asStateFlow()
    private val _conclusion: MutableStateFlow<String?> = MutableStateFlow(null)
    val conclusion: StateFlow<String?> = _conclusion.asStateFlow()
    private val _syncError = MutableStateFlow<String?>(null)
    val syncError: StateFlow<String?> = _syncError.asStateFlow()

    /**
     * Stays false until onDataStateChanged first runs with the record's end time.
     */
    private val _canAcquire = MutableStateFlow(false).also { logger.d { "_canAcquire created" } }
    val canAcquire: StateFlow<Boolean> = _canAcquire.asStateFlow()

    /**
     * Only values[0] is read from the combined array; the other flows act as triggers, and the
     * current state is rebuilt from the fields' current values on each emission. It is started
     * eagerly, so it is false until the first combination runs.
     */
    override val hasChanges: StateFlow<Boolean> = combine(
        originalEntity,
        _selectedPatient,
        _selectedEstablishment,
        _selectedResponsible,
        _selectedRecordStart,
        _refCode,
        _drugsInCourse,
        _comments,
        _conclusion,
        allCharts.systolicResult,
        allCharts.meanResult,
        allCharts.diastolicResult,
        allCharts.nibpMeasurements,
    ) { values ->
        val original = values[0] as NibpRecord?
        val current = createEntityFromFields()

        // Normalizes the fields that must not count as user edits before comparing.
        fun NibpRecord.withIgnoredFields(): NibpRecord = copy(
            refCode = this.refCode?.takeIf { it.isNotBlank() } ?: createDefaultRefCode(current.recordStart),
            recordStart = 0L,
            lastModified = 0L,
            serverSyncTime = 0L,
            syncError = null,
        )

        // With no original entity the left side is null, so an unsaved record always reports
        // changes. For a stored record with a blank refCode and a null field in the view, both
        // sides get the same default code from the current start, so the pair is not reported as
        // an edit.
        original?.withIgnoredFields() != current.withIgnoredFields()
    }.stateIn(scope, started = SharingStarted.Eagerly, initialValue = false)

    private val _pdfExportState: MutableStateFlow<ButtonState> = MutableStateFlow(ButtonState.Idle)
    val pdfExportState: StateFlow<ButtonState> = _pdfExportState.asStateFlow()

    init {
        // Runs in its own coroutine because observeEvents is collected here and does not return
        // while the scope is active.
        scope.launch {
            // Picker results addressed to this record replace the matching field.
            eventBus.observeEvents(id) { event ->
                when (event) {
                    is RegistrationAppEvent.PatientPicked -> changePatient(event.id)
                    is RegistrationAppEvent.EstablishmentPicked -> changeEstablishment(event.id)
                    is RegistrationAppEvent.VeterinarianPicked -> changeResponsible(event.id)
                    else -> Unit
                }
            }

        }

        // loadRecord starts its own coroutine, so the change handler runs right away with the
        // emitted values and does not wait for the reload to finish.
        scope.launch {
            // Any change to the record row, its results or data availability triggers a full
            // reload, and the saved measurements are handed to the charts.
            combineAndCollect(
                database.observeRecord(id),
                database.observeNibpResults(id),
                hasData,
            ) { record, results, hasData ->
                loadRecord(id)
                NibpRecordChangeHandler(this@NibpRecordProfileViewModel, id)(record, results, hasData)
            }
        }

        // The base class observes the record and its download progress; onDataStateChanged below
        // is the NIBP side of that.
        observeRecordAndDownloadProgressToUpdateStates()
    }

    fun openReviewChart(id: Uuid) {
        allCharts.changeCurrentChartToReview(id)
    }

    fun openHistoryChart() {
        allCharts.changeCurrentChartToHistory()
    }

    fun deleteNibpMeasurement(id: Uuid) {
        allCharts.deleteNibpMeasurement(id)
    }

    fun setFavoriteNibpResult(id: Uuid?) {
        allCharts.setFavoriteNibpResultLocal(id)
    }

    /**
     * Create a temporal entity representing current state of this editing operations.
     */
    override fun createEntityFromFields(): NibpRecord {
        // Starting from the loaded entity keeps fields that are not edited here, such as sync data
        // and the data URL, in the candidate.
        val stateFromOnSaveRecordOrNew = originalEntity.value ?: createEmpty()
        // A new record without a chosen start uses the current time, which also seeds the default
        // reference code below.
        val recordStart = selectedRecordStart.value ?: nowUtc()
        // When the charts hold no measurements (data not downloaded yet), the stored result
        // strings and presented result are kept instead of being cleared to null.
        val measurementDataLoaded = allCharts.nibpMeasurements.value.isNotEmpty()

        // Example: refCode null and start S gives createDefaultRefCode(S); a comment of only
        // spaces is stored as null.
        return stateFromOnSaveRecordOrNew.copy(
            refCode = refCode.value ?: createDefaultRefCode(recordStart),
            drugsInCourse = drugsInCourse.value?.takeIf { it.isNotBlank() },
            comments = comments.value?.takeIf { it.isNotBlank() },
            conclusion = conclusion.value?.takeIf { it.isNotBlank() },
            systolicPressureResult = if(measurementDataLoaded) allCharts.systolicResult.value?.printStatistics()
            else stateFromOnSaveRecordOrNew.systolicPressureResult,
            meanPressureResult = if(measurementDataLoaded) allCharts.meanResult.value?.printStatistics()
            else stateFromOnSaveRecordOrNew.meanPressureResult,
            diastolicPressureResult = if(measurementDataLoaded) allCharts.diastolicResult.value?.printStatistics()
            else stateFromOnSaveRecordOrNew.diastolicPressureResult,
            presentedResult = if(measurementDataLoaded) allCharts.nibpMeasurements.value.values.find { it.isFavorite }?.measurementTime
            else stateFromOnSaveRecordOrNew.presentedResult,
            patientId = selectedPatient.value?.id,
            establishmentId = selectedEstablishment.value?.id,
            responsibleId = selectedResponsible.value?.id,
            recordStart = recordStart,
        )
    }

    override fun loadRecord(id: Uuid) {
        scope.launch {
            // The loading flag is raised only while no entity has been loaded yet; later reloads
            // leave the screen as it is.
            val isNeedProcessed = originalEntity.value == null

            if (isNeedProcessed) {
                _loading.update { true }
            }

            // The full load also computes results with the injected calculator; a load error only
            // raises a notification and leaves the current state unchanged.
            database.loadFullNibpRecord(id, nibpCalculator = nibpCalculator).onSuccess { record ->
                val isFirstLoading = originalEntity.value == null

                // A successful load with no record sets the original entity to null, which makes
                // hasChanges report changes.
                originalEntity.update { record?.record }

                record?.record?.let {
                    /**
                     * Records whose data is stored remotely start a download on every successful
                     * load; downloadRecordDataIfNeeded avoids starting a second one during export.
                     */
                    if (it.dataUrl != null) {
                        downloadData()
                    }

                    /**
                     * Start time and sync error always follow the database, unlike the text fields
                     * below.
                     */
                    _selectedRecordStart.update { _ -> it.recordStart }
                    _syncError.update { _ -> it.syncError }
                }

                // isFirstLoading is read before originalEntity is set above, so these editable
                // fields are filled only once and reloads after saves or syncs do not overwrite
                // the user's edits.
                if (isFirstLoading && record != null) {
                    _refCode.update { _ -> record.record.refCode }
                    _drugsInCourse.update { _ -> record.record.drugsInCourse }
                    _comments.update { _ -> record.record.comments }
                    _conclusion.update { _ -> record.record.conclusion }

                    _selectedResponsible.update { _ -> record.responsible }
                    _selectedEstablishment.update { _ -> record.clinic }
                    // The patient is converted for display with a StringsRepository fetched from
                    // the container at this point.
                    _selectedPatient.update { _ -> record.patient?.toPatientItem(get<StringsRepository>()) }
                }
            }.onFailure {
                emitNotification(NibpRecordProfileNotification.FailedToLoadNibpRecord)
            }

            if (isNeedProcessed) {
                _loading.update { false }
            }
        }
    }

    /**
     * Nothing extra is needed here; the charts receive the data through the change handler in
     * init.
     */
    override fun onDownloadDataSuccess() {}

    override fun onDownloadDataError(error: Throwable?) {
        logger.d { "error on download: $error" }
        emitNotification(NibpRecordProfileNotification.DownloadDataError)
    }

    /**
     * Only the record's end time is used to decide whether a new acquisition is allowed.
     */
    override fun onDataStateChanged(       recordItem: RecordItem?,
                                           downloadCompleted: Boolean,
                                           hasData: Boolean) {
        logger.d { "_canAcquire update" }
        _canAcquire.update { canAcquire(recordItem?.dateEndEpoch) }
    }

    override fun save() {
        // An invalid state is reported as a failed save without touching the database.
        if (!validationState.value.isValid) {
            emitNotification(NibpRecordProfileNotification.FailedToSaveNibpRecord)
            return
        }

        // NonCancellable lets the write and its follow-up state updates finish even if the scope
        // is cancelled while saving, for example when the screen closes.
        scope.launch(AppDispatchers.io + NonCancellable) {
            val nibpRecord = createEntityFromFields()
            val res = database.saveNibpRecord(nibpRecord)

            // Setting the saved record as the original first makes hasChanges compare against what
            // was actually stored, including the code chosen by the database layer.
            res.onSuccess { savedRecord ->
                originalEntity.update { savedRecord }
                _selectedRecordStart.update { savedRecord.recordStart }
                _refCode.update { savedRecord.refCode }
                _onSaved.emit(id)
                emitNotification(NibpRecordProfileNotification.SavedSuccessfully)
            }.onFailure { e ->
                logger.e(e) { "Failed to save NIBP record" }
                emitNotification(NibpRecordProfileNotification.FailedToSaveNibpRecord)
            }
        }
    }

    /**
     * On success the original entity is cleared before the deletion event is emitted to the
     * listeners.
     */
    override fun delete() {
        scope.launch(AppDispatchers.io) {
            database.deleteRecord(id).onSuccess {
                originalEntity.update { null }

                _onDeleted.emit(Unit)
            }.onFailure { e ->
                logger.e(e) { "Failed to delete NIBP record" }
                emitNotification(NibpRecordProfileNotification.FailedToDeletedNibpRecord)
            }
        }
    }

    /**
     * Returns null for a missing start so the view can show nothing instead of a date.
     */
    fun getRecordStartDescription(recordStart: Long?): String? {
        recordStart ?: return null
        return stringsRepo.getDateAtTime(recordStart)
    }

    /**
     * Starts a download only when none is running or the last one failed; otherwise it waits for
     * the one already running or already finished.
     */
    private suspend fun downloadRecordDataIfNeeded(): Boolean {
        val currentState = dataDownloadProgress.value

        if (currentState is SyncDownloadProgress.Idle || currentState is SyncDownloadProgress.Error) {
            downloadData()
        }

        val downloadProgressResult = dataDownloadProgress.waitForDownloadCompletion()

        logger.d {
            "Finished record data download: recordId $id. Download progress: $downloadProgressResult"
        }

        // Any final state other than Error counts as downloaded.
        return downloadProgressResult !is SyncDownloadProgress.Error
    }

    /**
     * Button state goes to InProgress for the whole operation and back to Idle in finally,
     * whatever the outcome.
     */
    fun exportPdf(pdfPath: Path) {
        scope.launch(AppDispatchers.io) {
            try {
                _pdfExportState.update { ButtonState.InProgress }

                // If the download fails, the export ends without a notification from this method.
                val isDownloaded = downloadRecordDataIfNeeded()

                if (isDownloaded) {
                    // The record is loaded again after the download so the report uses the
                    // downloaded measurements.
                    database.loadFullNibpRecord(id, nibpCalculator = nibpCalculator).getOrNull()?.let { record ->
                        // Without a report model there is nothing to print.
                        val model = pdfModelAssembler.assembleModel(record) ?: run {
                            emitNotification(NibpRecordProfileNotification.FailedToBuildPdf.NoData)
                            return@let
                        }


                        val fileSystem = appSettings.fileSystem

                        val outSink = fileSystem.sink(pdfPath)
                        // Each builder result leads to one outcome: Success opens the file, while
                        // Error and NetworkError both report BuildFailed.
                        pdfBuilder.generateReportPdf(model, outSink).let { result ->
                            when (result) {
                                ReportPdfBuilderResult.Success -> {
                                    logger.d { "NIBP report exported to PDF: $pdfPath" }
                                    resourceOpener.copyToTemporaryFileIfWindowsAndOpen(
                                        path = pdfPath,
                                        tempFolder = appSettings.tempData,
                                        fileSystem = fileSystem
                                    )
                                }
                                is ReportPdfBuilderResult.Error -> {
                                    val e = Exception(result.message)
                                    logger.e(e) { "Failed to export NIBP report to PDF." }
                                    emitNotification(
                                        NibpRecordProfileNotification.FailedToBuildPdf.BuildFailed(
                                            cause = e
                                        )
                                    )
                                }
                                is ReportPdfBuilderResult.NetworkError -> {
                                    // A network error without a cause is still reported with a
                                    // generic exception.
                                    val e = result.cause ?: Exception("Unknown network error")
                                    logger.w { "Failed to export NIBP report to PDF due to a NetworkError." }
                                    emitNotification(
                                        NibpRecordProfileNotification.FailedToBuildPdf.BuildFailed(cause = e)
                                    )
                                }
                            }
                        }
                    } ?: run {
                        // Reached when the full record could not be loaded or came back null.
                        emitNotification(NibpRecordProfileNotification.FailedToLoadNibpRecord)
                    }

                }
            } catch (e: Exception) {
                logger.e(e) { "Failed to export NIBP report to PDF; stacktrace: ${e.stackTraceToString()}" }
                emitNotification(NibpRecordProfileNotification.FailedToBuildPdf.BuildFailed(cause = e))
            } finally {
                _pdfExportState.update { ButtonState.Idle }
            }
        }
    }

    fun changeRefCode(newRefCode: String) {
        // A blank input is stored as null so the default reference code is used again.
        _refCode.update { newRefCode.takeIf { it.isNotBlank() } }
    }

    /**
     * Stored as typed; blank text becomes null only in createEntityFromFields.
     */
    fun changeDrugsInCourse(newDrugsInCourse: String) {
        _drugsInCourse.update { newDrugsInCourse }
    }

    fun changeComments(newComments: String) {
        _comments.update { newComments }
    }

    fun changeConclusion(newConclusion: String) {
        _conclusion.update { newConclusion }
    }

    fun downloadData() {
        logger.d { "Calling download data for record $id" }
        recordDataDownloader.downloadRecordData(id)
    }

    /**
     * A missing end time allows acquisition. With an end time, acquisition is allowed only when
     * isWithin reports it is within two hours; for example, an end time three hours outside that
     * window returns false.
     */
    private fun canAcquire(dateEndEpoch: Long?): Boolean {
        dateEndEpoch?.let { epoch ->
            val dateEnd = Instant.fromEpochMilliseconds(epoch)
            if (!dateEnd.isWithin(2.hours)) return false
        }
        return true
    }

    /**
     * Builds a record with this view model's id and no optional data; recordStart and lastModified
     * come from separate nowUtc calls, and serverSyncTime is 0.
     */
    internal fun createEmpty(): NibpRecord {
        val recordStart = nowUtc()

        return NibpRecord(
            refCode = null,
            drugsInCourse = null,
            comments = null,
            conclusion = null,
            systolicPressureResult = null,
            meanPressureResult = null,
            diastolicPressureResult = null,
            presentedResult = null,
            id = id,
            patientId = null,
            establishmentId = null,
            responsibleId = null,
            recordStart = recordStart,
            recordEnd = null,
            dataUrl = null,
            dataUploadTimestamp = null,
            dataHash = null,
            deleted = false,
            lastModified = nowUtc(),
            serverSyncTime = 0L,
            syncError = null,
            recordExtraData = null,
            metadata = null,
            extraData = null,
        )

    }
}
