/*
 * Backs the screen for editing one NIBP record. It loads the record from the database, keeps each
 * editable field in its own state flow, and derives hasChanges by comparing the stored entity with
 * one rebuilt from the fields. It can also save, delete, or export the record as a PDF. Chart data
 * (systolic, mean and diastolic results and measurements) lives in allCharts, and
 * createEntityFromFields merges it with the edited fields onto the stored entity. Reloads happen
 * whenever the record, its NIBP results or hasData emit, or when the event bus signals this id;
 * PDF export first waits for the record's data download to finish.
 */
package vet.inpulse.app.registration.viewModels.records.nibp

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
import kotlinx.datetime.TimeZone

import okio.Path

import org.koin.core.component.get
import org.koin.core.component.inject

import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.viewModels.records.BaseRecordProfileViewModel
import vet.inpulse.app.shared.nibp.viewModels.InMemoryNibpHistoryCache
import vet.inpulse.app.shared.nibp.viewModels.NibpAllCharts
import vet.inpulse.app.shared.nibp.viewModels.NibpAllChartsImpl
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.sync.utils.waitForDownloadCompletion
import vet.inpulse.app.shared.utils.combineAndCollect
import vet.inpulse.app.shared.utils.copyToTemporaryFileIfWindowsAndOpen
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.app.shared.utils.toPatientItem
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.app.shared.views.ButtonState
import vet.inpulse.core.client.apis.PdfGeneratorApi
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.NibpCalculator
import vet.inpulse.core.models.model.NibpRecord
import vet.inpulse.core.models.model.RecordItem
import vet.inpulse.core.models.report.nibp.NibpReportDataBuilder
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.core.models.utils.printStatistics

/**
 * Binds the base class to NIBP-specific notification, validation and entity types. The id passed
 * in selects the record that is loaded, saved, deleted and exported.
 */
class NibpRecordProfileViewModel(id: Uuid) :
    BaseRecordProfileViewModel<
        NibpRecordProfileNotification,
        NibpRecordProfileValidationState,
        NibpRecord,
        >(id) {

    private val stringsRepo by inject<StringsRepository>()
    private val nibpCalculator by inject<NibpCalculator>()
    private val api by inject<PdfGeneratorApi>()
    private val resourceOpener by inject<ResourceOpener>()
    private val nibpDataBuilder by inject<NibpReportDataBuilder>()
    private val preferences by inject<AppPreferences>()
    /**
     * Runs in the view model's scope for the same record id, so its result and measurement flows
     * feed both hasChanges and createEntityFromFields.
     */
    val allCharts: NibpAllCharts = NibpAllChartsImpl(
        scope, id, InMemoryNibpHistoryCache(Int.MAX_VALUE)
    )

    /**
     * Starts with NibpRecordProfileValidationState as its value; save reads isValid from it before
     * writing anything.
     */
    override val validationState = MutableStateFlow(NibpRecordProfileValidationState)

    /**
     * A null here means no code was entered, and createEntityFromFields then falls back to
     * createDefaultRefCode for the record start; changeRefCode stores null for blank input.
     */
    private val _refCode = MutableStateFlow<String?>(null)
    val refCode = _refCode.asStateFlow()

    private val _drugsInCourse = MutableStateFlow<String?>(null)
    val drugsInCourse = _drugsInCourse.asStateFlow()

    private val _comments = MutableStateFlow<String?>(null)
    val comments = _comments.asStateFlow()

    private val _conclusion = MutableStateFlow<String?>(null)
    val conclusion = _conclusion.asStateFlow()

    private val _syncError = MutableStateFlow<String?>(null)
    val syncError = _syncError.asStateFlow()

    /**
     * Stays false until onDataStateChanged first runs.
     */
    private val _canAcquire = MutableStateFlow(false).also {
        logger.d { "_canAcquire created" }
    }
    val canAcquire = _canAcquire.asStateFlow()

    /**
     * With more than five flows, combine hands over an array, so only values[0] (originalEntity)
     * is read by position. The other flows act only as triggers for a recompute, and the result
     * starts as false because of the Eagerly initial value.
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
        val original = values[0] as NibpRecord? ?: createEmpty()
        // Reads the current .value of every field flow, so the comparison reflects all edits, not
        // just the flow that emitted.
        val current = createEntityFromFields()

        // Normalizes fields that should not count as user changes
        fun NibpRecord.withIgnoredFields(): NibpRecord {
            // Applied to both sides, so a stored null or blank code and a generated default
            // compare equal: a stored null becomes createDefaultRefCode(current.recordStart),
            // which is what createEntityFromFields puts in. Zeroing the timestamps and clearing
            // the sync fields keeps loading or syncing from marking the record as changed.
            return copy(
                refCode = refCode?.takeIf { it.isNotBlank() }
                    ?: createDefaultRefCode(current.recordStart),
                recordStart = 0,
                updatedAt = 0,
                syncDataAt = 0,
                syncError = null,
                isDataAvailable = null,
            )
        }

        // When no record is loaded, original is a fresh createEmpty whose now-based timestamps are
        // zeroed here, so only real field input counts as a change.
        original.withIgnoredFields() != current.withIgnoredFields()
    }.stateIn(scope, SharingStarted.Eagerly, false)

    init {
        scope.launch {
            // Reloads the record whenever the event bus reports an event for this id.
            eventBus.observeEvents(id) {
                loadRecord(this@NibpRecordProfileViewModel.id)
            }
        }

        scope.launch {
            // Any emission from the record, its NIBP results or hasData triggers a full reload;
            // the emitted values themselves are ignored.
            combineAndCollect(
                database.observeRecord(id),
                database.observeNibpResults(id),
                hasData,
            ) { _, _, _ ->
                loadRecord(id)
            }
        }

        observeRecordAndDownloadProgressToUpdateStates()
    }

    /**
     * These chart methods only forward to allCharts. Results and favourites they change reach
     * hasChanges and saved entities through allCharts' flows.
     */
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
     * Starts from the stored entity (or createEmpty) so fields this screen does not edit keep
     * their stored values. Blank free-text fields become null, and each result is stored as its
     * printStatistics text.
     */
    override fun createEntityFromFields(): NibpRecord {
        val base = originalEntity.value ?: createEmpty()
        // With no start selected, the current time is used, and the default ref code is also
        // derived from it.
        val recordStart = selectedRecordStart.value ?: nowUtc()
        return base.copy(
            refCode = refCode.value ?: createDefaultRefCode(recordStart),
            drugsInCourse = drugsInCourse.value?.takeIf { it.isNotBlank() },
            comments = comments.value?.takeIf { it.isNotBlank() },
            conclusion = conclusion.value?.takeIf { it.isNotBlank() },

            systolicValue = allCharts.systolicResult.value?.printStatistics(),
            meanValue = allCharts.meanResult.value?.printStatistics(),
            diastolicValue = allCharts.diastolicResult.value?.printStatistics(),

            favoriteNibpResultAt = allCharts.nibpMeasurements.value.values.firstOrNull { it.isFavorite }?.measurementTime,

            patientId = selectedPatient.value?.id,
            establishmentId = selectedEstablishment.value?.id,
            responsibleId = selectedResponsible.value?.id,
            recordStart = recordStart,
        )
    }

    override fun loadRecord(id: Uuid) {
        scope.launch {
            _loading.update { true }
            database.loadFullNibpRecord(id, nibpCalculator)
                .onSuccess { fullRecord ->
                    val previousEntity = originalEntity.value

                    // A missing record (null fullRecord) clears the stored entity.
                    originalEntity.update {
                        fullRecord?.record
                    }

                    if (fullRecord != null) {
                        // Each load of a record that has a dataUrl starts a data download.
                        if (fullRecord.record.dataUrl != null) {
                            downloadData()
                        }
                        // Start time and sync error are refreshed on every load, unlike the
                        // user-editable fields below.
                        _selectedRecordStart.update {
                            fullRecord.record.recordStart
                        }
                        _syncError.update {
                            fullRecord.record.syncError
                        }

                        // Editable fields are filled only when nothing was loaded before, so
                        // reloads triggered by the database or the event bus never overwrite
                        // unsaved edits.
                        if (previousEntity == null) {
                            _refCode.update {
                                fullRecord.record.refCode
                            }
                            _drugsInCourse.update {
                                fullRecord.record.drugsInCourse
                            }
                            _comments.update {
                                fullRecord.record.comments
                            }
                            _conclusion.update {
                                fullRecord.record.conclusion
                            }

                            _selectedResponsible.update {
                                fullRecord.responsible
                            }
                            _selectedEstablishment.update {
                                fullRecord.clinic
                            }
                            _selectedPatient.update {
                                fullRecord.patient?.toPatientItem(get<StringsRepository>())
                            }
                        }
                    }
                }
                .onFailure {
                    emitNotification(NibpRecordProfileNotification.FailedToLoadNibpRecord)
                }
            // Reached after both the success and failure branches, so the loading flag is cleared
            // either way.
            _loading.update { false }
        }
    }

    override fun onDownloadDataSuccess() {
    }

    override fun onDownloadDataError(error: Throwable?) {
        logger.d { "error on download: $error" }
        emitNotification(NibpRecordProfileNotification.DownloadDataError)
    }

    /**
     * Only the record's end time is used; downloadCompleted and hasData do not affect the result.
     */
    override fun onDataStateChanged(
        recordItem: RecordItem?,
        downloadCompleted: Boolean,
        hasData: Boolean,
    ) {
        logger.d { "_canAcquire update" }
        _canAcquire.update { canAcquire(recordItem?.dateEndEpoch) }
    }

    override fun save() {
        // No write happens while the form is invalid; the user gets the same notification as for a
        // failed save.
        if (!validationState.value.isValid) {
            emitNotification(NibpRecordProfileNotification.FailedToSaveNibpRecord)
            return
        }

        // NonCancellable lets a started save run to its end even if the view model's scope is
        // cancelled meanwhile.
        scope.launch(AppDispatchers.io + NonCancellable) {
            val result = database.saveNibpRecord(createEntityFromFields())
            result.onSuccess { savedEntity ->
                originalEntity.update { savedEntity }
                _selectedRecordStart.update { savedEntity.recordStart }
                _refCode.update { savedEntity.refCode }

                _onSaved.emit(id)
                emitNotification(NibpRecordProfileNotification.SavedSuccessfully)
            }.onFailure { t ->
                logger.e(t) { "Failed to save NIBP record" }
                emitNotification(NibpRecordProfileNotification.FailedToSaveNibpRecord)
            }
        }
    }

    /**
     * Clearing originalEntity on success means a later load would treat the record as new and
     * refill the editable fields.
     */
    override fun delete() {
        scope.launch(AppDispatchers.io) {
            val result = database.deleteRecord(id)
            result.onSuccess {
                originalEntity.update { null }
                _onDeleted.emit(Unit)
            }.onFailure { t ->
                logger.e(t) { "Failed to delete NIBP record" }
                emitNotification(NibpRecordProfileNotification.FailedToDeletedNibpRecord)
            }
        }
    }

    fun getRecordStartDescription(recordStart: Long?): String? {
        return recordStart?.let { stringsRepo.getDateAtTime(it) }
    }

    /**
     * Starts a download only when none has run or the last one failed; an ongoing or finished
     * download is simply waited on. Returns false only when the wait ends in Error.
     */
    private suspend fun downloadRecordDataIfNeeded(): Boolean {
        val recordDownloadProgress = dataDownloadProgress.value
        if (recordDownloadProgress is SyncDownloadProgress.Idle
            || recordDownloadProgress is SyncDownloadProgress.Error
        ) {
            downloadData()
        }
        val downloadCompletionResult = dataDownloadProgress.waitForDownloadCompletion()
        logger.d { "Finished record data download: recordId ${id}. Download progress: ${downloadCompletionResult}" }

        return if (downloadCompletionResult is SyncDownloadProgress.Error) {
            false
        } else true
    }

    fun exportPdf(pdfPath: Path) {
        // The try, catch and finally cover the coroutine's work, so the button state goes back to
        // Idle only once the export has ended, and its exceptions are caught here.
        scope.launch(AppDispatchers.io) {
            try {
                _pdfExportState.update { ButtonState.InProgress }
                // A failed download ends the export silently: no notification is sent, and finally
                // still resets the button.
                if (!downloadRecordDataIfNeeded()) return@launch

                // Reads the record again from the database, so the report shows stored data and
                // not unsaved edits.
                val record = database.loadFullNibpRecord(id, nibpCalculator).getOrNull()
                if (record == null) {
                    emitNotification(NibpRecordProfileNotification.FailedToLoadNibpRecord)
                    return@launch
                }
                val data = nibpDataBuilder.buildNibpReportData(record)

                val fs = appSettings.fileSystem
                val sink = fs.sink(pdfPath)
                val result = api.buildNibpReport(
                    recordId = id,
                    data = data,
                    sink = sink,
                    timeZone = TimeZone.currentSystemDefault(),
                    locale = preferences.locale.value
                )

                result
                    .onSuccess {
                        logger.d { "Anesthetic record exported to PDF: $pdfPath" }
                        // On success, the written file is opened through the helper, which takes
                        // the temp-data folder and the file system.
                        copyToTemporaryFileIfWindowsAndOpen(resourceOpener, pdfPath, appSettings.tempData, fs)
                    }
                    .onFailure {
                        logger.d { "Failed to export nibp record to PDF; stacktrace: ${it.stackTraceToString()}" }
                        emitNotification(NibpRecordProfileNotification.FailedToBuildPdf.BuildFailed(it))
                    }
            } catch (e: Exception) {
                // Unlike a failed result, an exception raises no notification here; it is only
                // logged.
                logger.d { "Failed to export nibp record to PDF; stacktrace: ${e.stackTraceToString()}" }
            } finally {
                _pdfExportState.update { ButtonState.Idle }
            }
        }
    }

    /**
     * Idle while no export runs; exportPdf sets it to InProgress for the length of one export.
     */
    private val _pdfExportState = MutableStateFlow<ButtonState>(ButtonState.Idle)
    val pdfExportState = _pdfExportState.asStateFlow()

    fun changeRefCode(newRefCode: String) {
        // Blank input is stored as null, so the default ref code takes over.
        _refCode.update { newRefCode.takeIf { it.isNotBlank() } }
    }

    /**
     * This and the next two setters keep blank strings as typed; createEntityFromFields turns them
     * into null when it builds the entity.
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
        // Progress of this download is read back through dataDownloadProgress in
        // downloadRecordDataIfNeeded.
        recordDataDownloader.downloadRecordData(id)
    }

    // Acquisition is only allowed up to two hours after the record ended
    private fun canAcquire(dateEndEpoch: Long?): Boolean {
        // A record with no end time may always acquire; otherwise the result depends on
        // isWithin(2.hours) for the end instant.
        if (dateEndEpoch != null && !Instant.fromEpochMilliseconds(dateEndEpoch).isWithin(2.hours)) return false

        return true
    }

    /**
     * Builds a placeholder for this id with start and update times set to now and the other
     * positional fields null, false or 0L. hasChanges and createEntityFromFields use it when no
     * record is loaded.
     */
    private fun createEmpty(): NibpRecord {
        val recordStart = nowUtc()
        val updatedAt = nowUtc()

        return NibpRecord(
            null, null, null, null, null, null, null, null,
            id,
            null, null, null,
            recordStart,
            null, null, null, null,
            false,
            updatedAt,
            0L,
            null, null, null, null,
        )
    }

}
