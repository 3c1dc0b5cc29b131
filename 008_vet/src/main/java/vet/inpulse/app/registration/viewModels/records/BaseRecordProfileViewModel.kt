/*
 * Base view model for record profile screens: it holds the chosen patient, responsible
 * veterinarian, establishment and record start, and tracks whether the record's signal data is on
 * disk or still downloadable. observeRecordAndDownloadProgressToUpdateStates joins the stored
 * record with the cloud download progress, re-selects the linked entities and recomputes the data
 * flags on each change. Subclasses supply loadRecord and react through the three abstract
 * callbacks. startAcquisition builds a record from the current fields and, when it already points
 * at cloud data, clears that data info before starting a new acquisition.
 */
package vet.inpulse.app.registration.viewModels.records

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Instant
import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.format
import kotlinx.datetime.format.char
import kotlinx.datetime.toLocalDateTime

import org.koin.core.component.inject

import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.viewModels.BaseProfileViewModel
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.analysis.downloader.recordData.objectStorage.OrganizationObjectStorageRecordDataDownloader
import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.app.shared.utils.ValidationState
import vet.inpulse.app.shared.utils.combineAndCollect
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.model.EcgRecord
import vet.inpulse.core.models.model.Establishment
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.NibpRecord
import vet.inpulse.core.models.model.PatientItem
import vet.inpulse.core.models.model.Record
import vet.inpulse.core.models.model.RecordItem
import vet.inpulse.core.models.model.Veterinarian
import vet.inpulse.signalstore.SignalStore

abstract class BaseRecordProfileViewModel<N : AppNotification, V : ValidationState, R : Record> (
    id: Uuid
) : BaseProfileViewModel<Uuid, N, V, R>(id) {
    protected val recordDataDownloader: OrganizationObjectStorageRecordDataDownloader by inject()
    protected val appSettings: InpulseSettings by inject()
    protected val acquisitionService: AcquisitionService by inject()

    /**
     * Written by the change methods and the record observer; subclasses may also set them
     * directly.
     */
    protected val _selectedPatient = MutableStateFlow<PatientItem?>(null)
    protected val _selectedResponsible = MutableStateFlow<Veterinarian?>(null)
    protected val _selectedEstablishment = MutableStateFlow<Establishment?>(null)

    /**
     * Epoch milliseconds from the record's dateStartedEpoch; null until a record is observed, or
     * when the observed record is null.
     */
    protected val _selectedRecordStart = MutableStateFlow<Long?>(null)

    private val _hasData = MutableStateFlow(false)

    val selectedRecordStart = _selectedRecordStart.asStateFlow()

    val selectedPatient = _selectedPatient.asStateFlow()
    val selectedResponsible = _selectedResponsible.asStateFlow()
    val selectedEstablishment = _selectedEstablishment.asStateFlow()

    val hasData = _hasData.asStateFlow()

    /**
     * Shared eagerly, so it is true whenever any running acquisition has this record's id, even
     * with no screen collecting.
     */
    val isCurrentlyAcquiring = acquisitionService.currentAcquisitions
        .map { acquisitions -> acquisitions.any { it.recordId == id } }
        .stateIn(scope, SharingStarted.Eagerly, false)

    /**
     * Each name projection emits an empty string while nothing is selected.
     */
    val patientName = _selectedPatient
        .map { it?.name ?: "" }
        .stateIn(scope, SharingStarted.Eagerly, "")

    val responsibleName = _selectedResponsible
        .map { it?.name ?: "" }
        .stateIn(scope, SharingStarted.Eagerly, "")

    val establishmentName = _selectedEstablishment
        .map { it?.name ?: "" }
        .stateIn(scope, SharingStarted.Eagerly, "")

    /**
     * Because stateIn collects upstream once and eagerly, each callback fires once per emission,
     * however many collectors there are. Only Error and Completed trigger a callback;
     * AlreadyDownloaded does not call onDownloadDataSuccess.
     */
    val dataDownloadProgress: StateFlow<SyncDownloadProgress> =
        recordDataDownloader.observeDownload(id)
            .onEach { progress ->
                when (progress) {
                    is SyncDownloadProgress.Idle,
                    is SyncDownloadProgress.Preparing,
                    is SyncDownloadProgress.Downloading,
                    is SyncDownloadProgress.AlreadyDownloaded -> {}
                    is SyncDownloadProgress.Error -> onDownloadDataError(progress.error)
                    is SyncDownloadProgress.Completed -> onDownloadDataSuccess()
                }
            }
            .stateIn(
                scope = scope,
                started = SharingStarted.Eagerly,
                initialValue = SyncDownloadProgress.Idle(id)
            )

    /**
     * Written only by the record and download observer; false until its first result.
     */
    private val _isDownloadable = MutableStateFlow(false)
    val isDownloadable = _isDownloadable.asStateFlow()

    abstract fun onDownloadDataSuccess()
    abstract fun onDownloadDataError(error: Throwable?)
    /**
     * hasData here is the raw file check, not the download-gated value stored in the hasData flow.
     */
    abstract fun onDataStateChanged(recordItem: RecordItem?, downloadCompleted: Boolean, hasData: Boolean)

    protected abstract fun loadRecord(id: Uuid)

    // Set once the opening screen's patient is applied, so a later load (the screen coming back
    // into composition) keeps the patient the user has picked or cleared since.
    private var openingPatientApplied = false

    /**
     * Loads the record this view model edits; a patient given by the screen that opened it is
     * selected for the record on the first load only.
     */
    fun load(patientId: Uuid?) {
        // The record is reloaded on every call; only the opening patient is limited to the first
        // call.
        loadRecord(id)
        if (!openingPatientApplied) {
            openingPatientApplied = true
            patientId?.let { changePatient(it) }
        }
    }

    /**
     * Open so a subclass can supply the record from another source.
     */
    open fun observeRecord(id: Uuid): Flow<RecordItem?> {
        return database.observeRecord(id)
    }

    /**
     * Each call launches another collector in scope, so the states are fed once per call.
     */
    fun observeRecordAndDownloadProgressToUpdateStates() {
        scope.launch {
            // True for both Completed and AlreadyDownloaded; distinctUntilChanged stops repeated
            // Downloading emissions from recomputing the data state.
            val downloadComplete = dataDownloadProgress
                .map { it is SyncDownloadProgress.Completed || it is SyncDownloadProgress.AlreadyDownloaded }
                .distinctUntilChanged()

            val observedRecord = observeRecord(id).onEach { recordItem ->
                _selectedRecordStart.update { recordItem?.dateStartedEpoch }
                // A null id skips the change call, so the current selection stays rather than
                // being cleared.
                recordItem?.patientId?.let { changePatient(it) }
                recordItem?.responsibleId?.let { changeResponsible(it) }
                recordItem?.establishmentId?.let { changeEstablishment(it) }
            }

            combineAndCollect(observedRecord, downloadComplete) { recordItem, downloadCompleted ->
                // Local data counts only once a pending cloud download has finished
                launch {
                    // With no dataUrl the local file alone decides. With a dataUrl, an existing
                    // file still counts as absent until the download reports Completed or
                    // AlreadyDownloaded.
                    val dataAvailable = if (recordItem?.dataUrl.isNullOrEmpty()) {
                        hasData()
                    } else {
                        downloadCompleted && hasData()
                    }
                    _hasData.update { dataAvailable }
                    // With a dataUrl and no usable data this is true. Once the download finishes
                    // and the file is non-empty it turns false. A record without a dataUrl is
                    // never downloadable.
                    _isDownloadable.update { !recordItem?.dataUrl.isNullOrEmpty() && !dataAvailable }
                    onDataStateChanged(recordItem, downloadCompleted, hasData())
                }
            }
        }
    }

    /**
     * Data exists only when the store file for this id exists under recordDataFolder and reports a
     * size above zero; missing metadata counts as size zero, giving false.
     */
    protected fun hasData(): Boolean {
        val dataPath = appSettings.recordDataFolder.resolve(SignalStore.toStoreName(id))
        return appSettings.fileSystem.exists(dataPath)
                && (appSettings.fileSystem.metadataOrNull(dataPath)?.size ?: 0L) > 0L
    }

    /**
     * Null clears the selection at once; an id is loaded asynchronously, and a failed load keeps
     * the previous selection.
     */
    fun changePatient(patientId: Uuid?) {
        if (patientId == null) {
            _selectedPatient.update { null }
            return
        }

        scope.launch {
            database.loadPatientItem(patientId).onSuccess { patient ->
                _selectedPatient.update { patient }
            }
        }
    }

    /**
     * Same pattern as changePatient: null clears now, an id is loaded in scope, and failure keeps
     * the old value.
     */
    fun changeResponsible(veterinarianId: Uuid?) {
        if (veterinarianId == null) {
            _selectedResponsible.update { null }
            return
        }

        scope.launch {
            database.loadVeterinarian(veterinarianId).onSuccess { vet ->
                _selectedResponsible.update { vet }
            }
        }
    }

    /**
     * Same pattern as changePatient, applied to the establishment selection.
     */
    fun changeEstablishment(establishmentId: Uuid?) {
        if (establishmentId == null) {
            _selectedEstablishment.update { null }
            return
        }

        scope.launch {
            database.loadEstablishment(establishmentId).onSuccess { est ->
                _selectedEstablishment.update { est }
            }
        }
    }

    /**
     * Runs on the computation dispatcher and builds the record from createEntityFromFields.
     */
    fun startAcquisition(species: KnownSpecies) {
        scope.launch(AppDispatchers.computation) {
            var newRecord: Record = createEntityFromFields()
            if (newRecord.dataUrl == null) {
                acquisitionService.startNewAcquisition(newRecord, species)
            } else {
                // A failure to clear the stored data info is only logged; the acquisition still
                // starts with a cleared copy.
                database.updateRecordDataInfo(id, null, null, null).onFailure { e ->
                    logger.w(e) { "Failed to clear record data info" }
                }
                newRecord = clearedRecordDataInfo(newRecord)
                acquisitionService.startNewAcquisition(newRecord, species)
            }
        }
    }

    /**
     * Each record subtype is copied with upload timestamp, data URL and hash set to null; all
     * other fields are kept.
     */
    private fun clearedRecordDataInfo(record: Record): Record =
        when (record) {
            is AnestheticRecord -> record.copy(
                dataUploadTimestamp = null,
                dataUrl = null,
                dataHash = null
            )
            is EcgRecord -> record.copy(
                dataUploadTimestamp = null,
                dataUrl = null,
                dataHash = null
            )
            is NibpRecord -> record.copy(
                dataUploadTimestamp = null,
                dataUrl = null,
                dataHash = null
            )
        }

    /**
     * Compares the time elapsed since this instant with duration; an instant in the future gives a
     * negative elapsed time and so returns true.
     */
    protected fun Instant.isWithin(duration: Duration): Boolean {
        return (Clock.System.now() - this) < duration
    }

    /**
     * Formats the start as year_month_day__hour_minute in the system default time zone, with
     * month, day, hour and minute zero-padded to two digits, so a start at 9:07 local time ends in
     * __09_07.
     */
    protected fun createDefaultRefCode(recordStart: Long): String {
        val localDate =
            LocalDate.Format {
                year()
                char('_')
                monthNumber()
                char('_')
                day()
            }
        val localTime =
            LocalTime.Format {
                hour()
                char('_')
                minute()
            }

        val localDateTime = LocalDateTime.Format {
            date(localDate)
            chars("__")
            time(localTime)
        }

        return Instant.fromEpochMilliseconds(recordStart)
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .format(localDateTime)
    }

    fun canExportPdf(): Boolean {
        // Reads the original entity rather than the edited fields, so only a saved data URL counts
        // as cloud data.
        val originalRecord = originalEntity.value
        val hasCloudData = !originalRecord?.dataUrl.isNullOrBlank()
        val hasLocalData = hasData()

        // Either a non-empty local store file or a non-blank saved dataUrl is enough to allow
        // export.
        return hasLocalData || hasCloudData
    }
}
