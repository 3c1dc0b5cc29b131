/*
 * Shows and edits one ECG record inside a Voyager screen, with its details, remote and local
 * reports, and buttons that start acquisition, analysis or a report request. Content collects
 * every view-model flow as Compose state, feeds it into EcgRecordProfileView and the top bar, and
 * turns user intents into view-model calls or into local dialog state. Actions that need saved
 * data are deferred while there are unsaved changes: a pending flag or report id raises a save
 * dialog, and the onSaved collector resumes the action after the save. Species-dependent actions
 * first ask for a species when the patient's cannot be mapped. View-model notifications are turned
 * into localized snackbar messages by getMessage.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.Launch
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.internal.BackHandler
import io.github.alexzhirkevich.compottie.LottieComposition
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.acquisition.shared.screens.RecordAcquisitionScreen
import vet.inpulse.app.chat.screen.ChatConversationScreen
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.screens.establishments.EstablishmentListScreen
import vet.inpulse.app.registration.screens.patients.PatientListScreen
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianListScreen
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianReceiver
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordNotification
import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianType
import vet.inpulse.app.registration.views.records.component.SelectKnowSpeciesDialogView
import vet.inpulse.app.registration.views.records.component.StartAcquisitionButton
import vet.inpulse.app.registration.views.records.ecg.EcgRecordProfileView
import vet.inpulse.app.registration.views.records.ecg.ConfirmCancelEcgRemoteReportRequestDialog
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.errorMessage
import vet.inpulse.app.shared.utils.toKnownSpecies
import vet.inpulse.app.shared.views.ButtonState
import vet.inpulse.app.shared.views.ButtonStatus
import vet.inpulse.app.shared.views.ButtonWithProgressIndicatorView
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.views.DiscardChangesDialog
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.shared.window.WindowRef
import vet.inpulse.app.util.perPlatformExportPdf
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.model.EcgReportItem
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.utils.normalize
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.acquisition_text
import zalnenex.app.generated.resources.analysis_text
import zalnenex.app.generated.resources.confirm
import zalnenex.app.generated.resources.delete
import zalnenex.app.generated.resources.ecg_record
import zalnenex.app.generated.resources.ecg_report_delete_confirmation
import zalnenex.app.generated.resources.edit_ecg_record
import zalnenex.app.generated.resources.in_acquisition_text
import zalnenex.app.generated.resources.new_ecg_record
import zalnenex.app.generated.resources.record_delete_confirmation
import zalnenex.app.generated.resources.save
import zalnenex.app.generated.resources.select_a_patient_to_request_report
import zalnenex.app.generated.resources.select_species_to_start
import zalnenex.app.generated.resources.start_analysis
import zalnenex.app.generated.resources.unsaved_changes
import zalnenex.app.generated.resources.request_report
import kotlin.uuid.Uuid
import zalnenex.app.generated.resources.already_downloaded
import zalnenex.app.generated.resources.analysis_already_open
import zalnenex.app.generated.resources.build_pdf_success
import zalnenex.app.generated.resources.download_analysis_error
import zalnenex.app.generated.resources.download_success
import zalnenex.app.generated.resources.ecg_record_saved
import zalnenex.app.generated.resources.error_occurred_to_download_data
import zalnenex.app.generated.resources.export_json_success
import zalnenex.app.generated.resources.failed_to_build_ecg_pdf_no_data
import zalnenex.app.generated.resources.failed_to_build_pdf
import zalnenex.app.generated.resources.failed_to_delete_ecg_record
import zalnenex.app.generated.resources.failed_to_delete_local_report
import zalnenex.app.generated.resources.failed_to_export_json
import zalnenex.app.generated.resources.failed_to_export_json_no_data
import zalnenex.app.generated.resources.failed_to_load_analysis_ecg_streams
import zalnenex.app.generated.resources.failed_to_load_ecg_record
import zalnenex.app.generated.resources.failed_to_load_ecg_report
import zalnenex.app.generated.resources.failed_to_load_establishment
import zalnenex.app.generated.resources.failed_to_load_veterinarian
import zalnenex.app.generated.resources.failed_to_save_ecg_record
import zalnenex.app.generated.resources.local_report_deleted
import zalnenex.app.generated.resources.report_request_canceled_success
import zalnenex.app.generated.resources.report_request_failed_to_cancel

/**
 * Profile of one ECG record: its details, the remote and local reports, and the entry points to
 * acquisition and analysis. With a [receiverId], the saved record is reported back to the screen
 * that opened this one.
 */
data class EcgRecordProfileScreen(
    override val recordId: Uuid,
    private val patientId: Uuid?,
    private val receiverId: Uuid?
) : RecordProfileScreen {
    /**
     * Including recordId makes the key differ per record, so profiles of two different records on
     * the navigation stack do not share a key or the screen model Voyager stores under it.
     */
    override val key = "EcgRecordProfileScreen+${this.recordId}"

    @Composable
    override fun Content() {
        // rememberScreenModel creates the view model once for this screen and keeps it across
        // recompositions; every flow below and every action callback goes through this single
        // instance.
        val viewModel = rememberScreenModel { EcgRecordProfileViewModel(id = recordId) }
        val eventBus: RegistrationAppEventBus = koinInject()
        val stringsRepository: StringsRepository = koinInject()
        val settings: InpulseSettings = koinInject()
        val scope = rememberCoroutineScope()
        val uriHandler = LocalUriHandler.current
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current
        val windowManager = LocalWindowManager.current

        val windows by windowManager.windows.collectAsState()
        val refCode by viewModel.refCode.collectAsState()
        val recordStart by viewModel.selectedRecordStart.collectAsState()
        val comments by viewModel.comments.collectAsState()
        val drugs by viewModel.drugs.collectAsState()
        val patientName by viewModel.patientName.collectAsState()
        val responsibleName by viewModel.responsibleName.collectAsState()
        val requestorName by viewModel.requestorName.collectAsState()
        val establishmentName by viewModel.establishmentName.collectAsState()
        val selectedPatient by viewModel.selectedPatient.collectAsState()
        val selectedResponsible by viewModel.selectedResponsible.collectAsState()
        val selectedRequestor by viewModel.selectedRequestor.collectAsState()
        val selectedEstablishment by viewModel.selectedEstablishment.collectAsState()
        val remoteReports by viewModel.remoteReports.collectAsState()
        val localReports by viewModel.localReports.collectAsState()
        val loading by viewModel.loading.collectAsState()
        val canStartAnalysis by viewModel.canStartAnalysis.collectAsState()
        val downloadsProgresses by viewModel.downloadsProgresses.collectAsState()
        val downloadProgress by viewModel.dataDownloadProgress.collectAsState()
        val isDownloadable by viewModel.isDownloadable.collectAsState()
        val hasUnreadMessages by viewModel.hasUnreadMessages.collectAsState()
        val syncError by viewModel.syncError.collectAsState()
        val isPersisted by viewModel.isPersisted.collectAsState()
        val hasChanges by viewModel.hasChanges.collectAsState()
        val canAcquire by viewModel.canAcquire.collectAsState()
        val hasData by viewModel.hasData.collectAsState()
        // True while this record is being acquired; it shows the overlay row and disables the
        // acquisition button.
        val isInAcquisition by viewModel.isCurrentlyAcquiring.collectAsState()
        val pdfExportState by viewModel.pdfExportState.collectAsState()
        // Mapped below to a ButtonStatus so the new-analysis button can show its progress state.
        val newAnalysisButtonState by viewModel.newAnalysisButtonState.collectAsState()

        // Null both when no patient is selected and when the patient's species cannot be mapped to
        // a known one; either case makes the species dialog appear before acquisition or analysis.
        val knownSpecies by remember(selectedPatient) { derivedStateOf { selectedPatient?.species?.toKnownSpecies() } }
        // Both Preparing and Downloading count as downloading.
        val isDownloadingRecordData by remember(downloadProgress) {
            // Any other progress value counts as not downloading, which re-enables the download
            // icon and the start-analysis button.
            derivedStateOf { downloadProgress is SyncDownloadProgress.Downloading || downloadProgress is SyncDownloadProgress.Preparing }
        }
        val title by remember(isPersisted) {
            // A record that is not yet persisted is titled as new; once saved, the title switches
            // to editing.
            derivedStateOf { if (isPersisted) Res.string.edit_ecg_record else Res.string.new_ecg_record }
        }
        val recordingLottieData by rememberLottieComposition { loadRecordingLottieData() }
        // With Int.MAX_VALUE iterations the recording animation loops for as long as the overlay
        // stays composed.
        val recordingLottieProgress = animateLottieCompositionAsState(recordingLottieData, iterations = Int.MAX_VALUE)
        val recordString = stringResource(Res.string.ecg_record)
        // Recomputed only when the button state changes: InProgress maps to IN_PROGRESS and every
        // other state to IDLE.
        val newAnalysisStatus = remember(newAnalysisButtonState) { newAnalysisButtonState.asButtonStatus() }

        // Set and cleared by the file-picker callbacks of exportPdf and passed to the view, so it
        // can reflect that a path is being chosen.
        var isSelectingPdfPath by remember { mutableStateOf(false) }
        // Null means no species dialog; Acquisition or Analysis(reportId) records which action the
        // selected species should start.
        var selectingKnownSpeciesFor by remember { mutableStateOf<SelectKnownSpeciesFor?>(null) }
        var localReportToDelete by remember { mutableStateOf<EcgReportItem?>(null) }
        var remoteReportRequestIdToCancel by remember { mutableStateOf<Uuid?>(null) }
        var confirmExamDeleteDialog by remember { mutableStateOf(false) }
        // These two flags use rememberSaveable and survive state restoration, while the Uuid-based
        // pending values above and below use plain remember and do not.
        var confirmDiscardChangesDialog by rememberSaveable { mutableStateOf(false) }
        var confirmSaveBeforeStartAcquisitionDialog by rememberSaveable { mutableStateOf(false) }
        // A non-null id means a PDF export for that report waits for the record to be saved.
        var idToConfirmSaveBeforeExportPdf by remember { mutableStateOf<Uuid?>(null) }
        // A non-null id means an analysis for that report, existing or newly generated, waits for
        // the record to be saved.
        var idToConfirmSaveBeforeStartAnalysis by remember { mutableStateOf<Uuid?>(null) }

        // Acquisition and analysis need a known species; without one the user picks it first.
        fun startAcquisition() {
            // Copying the delegated state into a local value lets the null check smart-cast it,
            // which a delegated property does not allow.
            val species = knownSpecies
            if (species == null) {
                // The species dialog later calls viewModel.startAcquisition itself, so nothing
                // else happens on this path.
                selectingKnownSpeciesFor = SelectKnownSpeciesFor.Acquisition
            } else {
                viewModel.startAcquisition(species)
            }
        }

        fun startAnalysis(reportId: Uuid) {
            val species = knownSpecies
            if (species == null) {
                // The report id travels inside the target, so the species dialog can start the
                // same analysis once a species is picked.
                selectingKnownSpeciesFor = SelectKnownSpeciesFor.Analysis(reportId)
            } else {
                viewModel.startAnalysis(reportId, species)
            }
        }

        fun exportPdf(reportId: Uuid) {
            // The platform helper receives the record text, ref code, patient name and start time,
            // toggles isSelectingPdfPath around the picker and hands the chosen path to
            // viewModel.exportPdf for this report.
            perPlatformExportPdf(
                inpulseSettings = settings,
                pickerScope = scope,
                recordString = recordString,
                refCode = refCode,
                patientName = patientName,
                recordStart = recordStart,
                onOpenFilePicker = { isSelectingPdfPath = true },
                onCloseFilePicker = { isSelectingPdfPath = false },
                onExportPdf = { path -> viewModel.exportPdf(reportId, path) }
            )
        }

        // Chats of a report live in their own window; an open window for the same channel is
        // brought to the front instead of opening a second one.
        fun openChat(reportId: Uuid, reportRecordId: Uuid?) {
            // One channel per report: for example report id R gives channel "messaging:R", and
            // only a ChatConversationScreen window with that exact channel id counts as already
            // open.
            val channelId = "messaging:$reportId"
            val window = windows.firstOrNull { (it.screen as? ChatConversationScreen)?.channelId == channelId }
            if (window != null) {
                windowManager.bringToFront(window.id)
            } else {
                // When the report carries no record id, the chat is tied to this screen's recordId
                // instead.
                windowManager.launchWindow(
                    screen = ChatConversationScreen(channelId, reportRecordId ?: recordId, true),
                    initialSize = DpSize(1024.dp, 1024.dp),
                    title = "Chat - $patientName",
                )
            }
        }

        fun onBackPressed() {
            // With unsaved changes the back action only raises the discard dialog; the screen pops
            // only after the user confirms there.
            if (hasChanges) confirmDiscardChangesDialog = true else navigator.pop()
        }

        // Keyed on the view model, so loading and the collectors start once for this screen model
        // rather than on every recomposition; the collectors run as children of the effect and
        // stop when it leaves composition.
        LaunchedEffect(viewModel) {
            viewModel.load(patientId = patientId)
            // Deleting the record leaves the screen, because the record it shows no longer exists.
            launch { viewModel.onDeleted.collect { navigator.pop() } }
            // The record is saved before a report is requested; the request flow opens afterwards.
            launch { viewModel.onRequestReport.collect { navigator.push(EcgRequestReportScreen(recordId)) } }
            launch {
                viewModel.onSaved.collect { savedRecordId ->
                    receiverId?.let {
                        // Only screens opened with a receiverId report back; for example
                        // receiverId A and a save that emits record S send EcgRecordPicked(A, S).
                        eventBus.sendEvent(RegistrationAppEvent.EcgRecordPicked(it, savedRecordId))
                    }
                    // Continue the action that was waiting for the record to be saved.
                    if (confirmSaveBeforeStartAcquisitionDialog) {
                        // Each flag is cleared before its action resumes, which closes the save
                        // dialog and keeps a later save from repeating the action.
                        confirmSaveBeforeStartAcquisitionDialog = false
                        // The species check runs again here, so a record without a known species
                        // still shows the species dialog after saving.
                        startAcquisition()
                    }
                    idToConfirmSaveBeforeExportPdf?.let {
                        idToConfirmSaveBeforeExportPdf = null
                        // The export runs only now, after the save has emitted.
                        exportPdf(it)
                    }
                    // Each pending value is checked on its own, so every one that is set is
                    // resumed after the same save.
                    idToConfirmSaveBeforeStartAnalysis?.let {
                        idToConfirmSaveBeforeStartAnalysis = null
                        startAnalysis(it)
                    }
                }
            }
            // This collect runs in the effect's own coroutine rather than a child, so the effect
            // stays suspended here; getMessage is suspend and resolves the text inside this
            // coroutine.
            viewModel.notifications.collect { notification ->
                snackbarSender.send(
                    AppNotificationContent(AppSnackbarVisuals(notification.getMessage(), level = notification.level))
                )
            }
        }

        // Always enabled, so the system back gesture goes through the same unsaved-changes check
        // as the top-bar arrow.
        BackHandler(true) { onBackPressed() }

        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(title),
            navigationIcon = {
                IconButton(onClick = { onBackPressed() }) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null)
                }
            },
            actions = {
                if (isDownloadable) {
                    // Download is offered only for downloadable records and is disabled while
                    // record data is being prepared or downloaded.
                    IconButton(onClick = { viewModel.downloadData() }, enabled = !isDownloadingRecordData) {
                        Icon(Icons.Default.Download, contentDescription = null)
                    }
                }
                IconButton(onClick = { viewModel.save() }, enabled = !isPersisted || hasChanges) {
                    // Save stays enabled for a record that is not yet persisted even without
                    // edits; a persisted record can be saved only when it has changes.
                    Icon(Icons.Default.Save, contentDescription = stringResource(Res.string.save))
                }
                if (isPersisted) {
                    // Delete only applies to persisted records and first opens a confirmation
                    // dialog rather than deleting at once.
                    IconButton(onClick = { confirmExamDeleteDialog = true }) {
                        Icon(Icons.Default.Delete, contentDescription = stringResource(Res.string.delete))
                    }
                }
            }
        )

        // The Box lets the loading spinner declared after the column sit on top of the whole
        // content.
        Box(Modifier.fillMaxSize()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Clicking this row brings the record's acquisition window to the front.
                AnimatedVisibility(isInAcquisition) {
                    AcquisitionOverlay(
                        windows = windows,
                        windowManager = windowManager,
                        recordingLottieProgress = { recordingLottieProgress.progress },
                        recordingLottieData = recordingLottieData,
                    )
                }

                // weight(1f) lets the view take the space left over, so the buttons below stay at
                // the bottom. The patient error appears only when analysis is possible but no
                // patient is selected. Pickers push list screens carrying the current selection
                // and this view model's id, while clear actions set null directly. With unsaved
                // changes, generating a PDF or opening an analysis stores the report id to raise
                // the save dialog instead of acting immediately.
                EcgRecordProfileView(
                    modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 16.dp, vertical = 8.dp),
                    examDate = stringsRepository.getDateAtTime(recordStart),
                    referenceCode = refCode,
                    patientName = patientName,
                    responsible = responsibleName,
                    requestor = requestorName,
                    establishment = establishmentName,
                    comments = comments,
                    medication = drugs,
                    remoteReports = remoteReports,
                    localReports = localReports,
                    isDownloadingRecordData = isDownloadingRecordData,
                    downloadsProgresses = downloadsProgresses,
                    canStartAnalysis = canStartAnalysis,
                    patientErrorMessage = errorMessage(
                        canStartAnalysis && selectedPatient == null,
                        Res.string.select_a_patient_to_request_report,
                    ),
                    syncErrorMessage = syncError,
                    hasUnreadMessages = hasUnreadMessages,
                    pdfExportState = pdfExportState,
                    isSelectingPdfPath = isSelectingPdfPath,
                    onReferenceCodeChanged = viewModel::changeRefCode,
                    onPatientChangeRequest = { navigator.push(PatientListScreen(selectedPatient?.id, viewModel.id)) },
                    onPatientClearAction = { viewModel.changePatient(null) },
                    onResponsibleChangeRequest = {
                        navigator.push(
                            VeterinarianListScreen(
                                selectedResponsible?.id,
                                VeterinarianReceiver(viewModel.id, VeterinarianType.RESPONSIBLE)
                            )
                        )
                    },
                    onResponsibleClearAction = { viewModel.changeResponsible(null) },
                    onRequestorChangeRequest = {
                        navigator.push(
                            VeterinarianListScreen(
                                selectedRequestor?.id,
                                VeterinarianReceiver(viewModel.id, VeterinarianType.REQUESTOR)
                            )
                        )
                    },
                    onRequestorClearAction = { viewModel.changeRequestor(null) },
                    onEstablishmentChangeRequest = {
                        navigator.push(EstablishmentListScreen(selectedEstablishment?.id, viewModel.id))
                    },
                    onEstablishmentClearAction = { viewModel.changeEstablishment(null) },
                    onCommentsChanged = viewModel::changeComments,
                    onMedicationChanged = viewModel::changeDrug,
                    onOpenChatRequest = { report -> openChat(report.id, report.recordId) },
                    onOpenRequestedReportChatRequest = { report -> openChat(report.id, report.recordId) },
                    onOpenEcgRemoteReportRequest = { url -> uriHandler.openUri(url) },
                    onCancelEcgRemoteReportRequest = { report ->
                        remoteReportRequestIdToCancel = report.id
                    },
                    onGenerateEcgLocalReportRequest = { reportId ->
                        if (hasChanges) idToConfirmSaveBeforeExportPdf = reportId else exportPdf(reportId)
                    },
                    onDeleteAnalysisRequest = { report -> localReportToDelete = report },
                    onOpenAnalysisRequest = { report ->
                        if (hasChanges) idToConfirmSaveBeforeStartAnalysis = report.reportId
                        else startAnalysis(report.reportId)
                    },
                )

                // Requesting a report shares the same visibility rule as starting an analysis; the
                // view model's onRequestReport event opens the request screen.
                AnimatedVisibility(canStartAnalysis) {
                    TextButton(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        onClick = viewModel::requestReport,
                    ) {
                        Text(stringResource(Res.string.request_report))
                    }
                }

                AnimatedVisibility(canStartAnalysis) {
                    // Disabled while record data downloads. Each click draws a fresh random report
                    // id, which is either started at once or kept as the pending analysis when
                    // there are unsaved changes.
                    ButtonWithProgressIndicatorView(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        status = newAnalysisStatus,
                        enabled = !isDownloadingRecordData,
                        idleText = stringResource(Res.string.start_analysis),
                        progressText = "${stringResource(Res.string.start_analysis)}...",
                        onClick = {
                            val newReportId = Uuid.random()
                            if (hasChanges) idToConfirmSaveBeforeStartAnalysis = newReportId
                            else startAnalysis(newReportId)
                        },
                    )
                }

                // The opaque background keeps the button readable while it animates in and out. It
                // is disabled during an acquisition, never offers to resume, and defers to the
                // save dialog when there are unsaved changes.
                AnimatedVisibility(canAcquire) {
                    Box(Modifier.background(MaterialTheme.colorScheme.background)) {
                        StartAcquisitionButton(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                            enabled = !isInAcquisition,
                            canResumeAcquisition = false,
                            onClick = {
                                if (hasChanges) confirmSaveBeforeStartAcquisitionDialog = true
                                else startAcquisition()
                            },
                        )
                    }
                }
            }

            // Drawn after the column inside the Box, so the spinner covers the content while
            // loading.
            if (loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }

        // The dialog closes before delete is called; leaving the screen happens later through the
        // onDeleted collector.
        if (confirmExamDeleteDialog) {
            ConfirmDialog(
                title = stringResource(Res.string.record_delete_confirmation),
                onDismissRequest = { confirmExamDeleteDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        confirmExamDeleteDialog = false
                        viewModel.delete()
                    }) {
                        Text(stringResource(Res.string.delete))
                    }
                }
            )
        }

        // The report is captured by let, so confirming still deletes the right reportId after
        // localReportToDelete is reset to null.
        localReportToDelete?.let { report ->
            ConfirmDialog(
                title = stringResource(Res.string.ecg_report_delete_confirmation),
                onDismissRequest = { localReportToDelete = null },
                confirmButton = {
                    TextButton(onClick = {
                        localReportToDelete = null
                        viewModel.deleteLocalReport(report.reportId)
                    }) {
                        Text(stringResource(Res.string.confirm))
                    }
                }
            )
        }

        // Any non-null request id opens the dialog; the minimum reason length comes from the view
        // model, and confirming clears the id before the cancel call so the dialog closes at once.
        remoteReportRequestIdToCancel?.let { requestId ->
            ConfirmCancelEcgRemoteReportRequestDialog(
                reasonMinimumLength = viewModel.cancelReasonMinimumLength,
                onDismissRequest = { remoteReportRequestIdToCancel = null },
                onCancelRequest = { reason ->
                    remoteReportRequestIdToCancel = null
                    viewModel.cancelRemoteReportRequest(requestId, reason)
                }
            )
        }

        // The species chosen here goes straight to the view model, skipping startAcquisition and
        // startAnalysis, whose only job would be to ask for a species again.
        selectingKnownSpeciesFor?.let { target ->
            val whatIsOpening = if (target is SelectKnownSpeciesFor.Acquisition) {
                stringResource(Res.string.acquisition_text)
            } else {
                stringResource(Res.string.analysis_text)
            }
            // The action name is normalized before it is inserted into the localized prompt.
            SelectKnowSpeciesDialogView(
                selectMessage = stringResource(Res.string.select_species_to_start, whatIsOpening.normalize()),
                onDismissRequest = { selectingKnownSpeciesFor = null },
                onSpeciesSelected = { species ->
                    selectingKnownSpeciesFor = null
                    when (target) {
                        SelectKnownSpeciesFor.Acquisition -> viewModel.startAcquisition(species)
                        is SelectKnownSpeciesFor.Analysis -> viewModel.startAnalysis(target.reportId, species)
                    }
                }
            )
        }

        if (confirmDiscardChangesDialog) {
            // Confirming discards the edits by leaving the screen without saving.
            DiscardChangesDialog(
                onDismiss = { confirmDiscardChangesDialog = false },
                onConfirm = {
                    confirmDiscardChangesDialog = false
                    navigator.pop()
                }
            )
        }

        // One dialog serves the deferred actions; confirming only saves, and the pending action
        // resumes from the onSaved handler.
        if (confirmSaveBeforeStartAcquisitionDialog || idToConfirmSaveBeforeExportPdf != null || idToConfirmSaveBeforeStartAnalysis != null) {
            // Dismissing clears all three pending values and drops the waiting action. The save
            // button only calls save and leaves them as they are; the onSaved handler clears them,
            // so the dialog stays open until a save has emitted.
            ConfirmDialog(
                title = stringResource(Res.string.unsaved_changes),
                onDismissRequest = {
                    confirmSaveBeforeStartAcquisitionDialog = false
                    idToConfirmSaveBeforeExportPdf = null
                    idToConfirmSaveBeforeStartAnalysis = null
                },
                confirmButton = {
                    TextButton(onClick = { viewModel.save() }) {
                        Text(stringResource(Res.string.save))
                    }
                },
                supportContent = {
                    Icon(Icons.Default.Warning, contentDescription = null)
                }
            )
        }
    }

    /**
     * Row shown while this record is being acquired; clicking it brings the acquisition window of
     * this record to the front.
     */
    @Composable
    private fun AcquisitionOverlay(
        windows: List<WindowRef>,
        windowManager: WindowManager,
        recordingLottieProgress: () -> Float,
        recordingLottieData: LottieComposition?,
    ) {
        // Clicking looks for the window whose RecordAcquisitionScreen refers to this recordId;
        // when no such window is open the click does nothing.
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .clip(MaterialTheme.shapes.medium)
                .clickable {
                    windows.find { (it.screen as? RecordAcquisitionScreen)?.recordRef?.recordId == recordId }
                        ?.let { windowManager.bringToFront(it.id) }
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Progress is passed as a lambda, so the painter reads the looping animation value
            // itself instead of passing it through this function's parameters.
            Image(
                painter = rememberLottiePainter(composition = recordingLottieData, progress = recordingLottieProgress),
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
            Text(
                text = stringResource(Res.string.in_acquisition_text),
                style = MaterialTheme.typography.labelMedium
            )
            Icon(
                imageVector = Icons.AutoMirrored.Filled.Launch,
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
        }
    }
}

/**
 * getString is suspend, so this mapping has to run in a coroutine such as the notification
 * collector. As a when expression without an else branch, every EcgRecordNotification case needs a
 * branch here for the code to compile. PatientNotSelected and SaveRecordFailed reuse strings also
 * used elsewhere in the screen.
 */
private suspend fun EcgRecordNotification.getMessage() = when (this) {
    EcgRecordNotification.FailedToDeleteRecord -> getString(Res.string.failed_to_delete_ecg_record)
    EcgRecordNotification.FailedToLoadEstablishment -> getString(Res.string.failed_to_load_establishment)
    EcgRecordNotification.FailedToLoadRecord -> getString(Res.string.failed_to_load_ecg_record)
    EcgRecordNotification.FailedToLoadReport -> getString(Res.string.failed_to_load_ecg_report)
    EcgRecordNotification.FailedToLoadVeterinarian -> getString(Res.string.failed_to_load_veterinarian)
    EcgRecordNotification.FailedToSaveRecord -> getString(Res.string.failed_to_save_ecg_record)
    EcgRecordNotification.RecordSaved -> getString(Res.string.ecg_record_saved)
    EcgRecordNotification.AnalysisAlreadyOpen -> getString(Res.string.analysis_already_open)
    EcgRecordNotification.DownloadDataError -> getString(Res.string.error_occurred_to_download_data)
    EcgRecordNotification.DownloadSuccess -> getString(Res.string.download_success)
    EcgRecordNotification.FailedToDeleteLocalReport -> getString(Res.string.failed_to_delete_local_report)
    EcgRecordNotification.LocalReportDeleted -> getString(Res.string.local_report_deleted)
    EcgRecordNotification.RecordDataNotAvailable -> getString(Res.string.failed_to_load_analysis_ecg_streams)
    EcgRecordNotification.RecordDataAlreadyDownloaded -> getString(Res.string.already_downloaded)
    EcgRecordNotification.DownloadAnalysisError -> getString(Res.string.download_analysis_error)
    EcgRecordNotification.BuildPdfSuccess -> getString(Res.string.build_pdf_success)
    EcgRecordNotification.FailedToCancelRemoteReportRequest -> getString(Res.string.report_request_failed_to_cancel)
    EcgRecordNotification.RemoteReportRequestCancelled -> getString(Res.string.report_request_canceled_success)
    EcgRecordNotification.FailedToRequestReport.PatientNotSelected -> getString(Res.string.select_a_patient_to_request_report)
    EcgRecordNotification.FailedToRequestReport.SaveRecordFailed -> getString(Res.string.failed_to_save_ecg_record)
    is EcgRecordNotification.FailedToBuildPdf.BuildFailed -> getString(Res.string.failed_to_build_pdf)
    EcgRecordNotification.FailedToBuildPdf.NoData -> getString(Res.string.failed_to_build_ecg_pdf_no_data)
    EcgRecordNotification.ExportJsonSuccess -> getString(Res.string.export_json_success)
    EcgRecordNotification.FailedToExportJson -> getString(Res.string.failed_to_export_json)
    EcgRecordNotification.FailedToExportJsonNoData -> getString(Res.string.failed_to_export_json_no_data)
}

/**
 * Only InProgress shows progress on the button; every other ButtonState shows the idle button.
 */
fun ButtonState.asButtonStatus(): ButtonStatus = when (this is ButtonState.InProgress) {
    true -> ButtonStatus.IN_PROGRESS
    false -> ButtonStatus.IDLE
}
