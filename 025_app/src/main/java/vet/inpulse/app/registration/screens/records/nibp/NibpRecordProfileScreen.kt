/*
 * Shows one NIBP record for viewing and editing, and offers saving, deleting, downloading its
 * data, PDF export and starting an acquisition. Every displayed value is collected from
 * NibpRecordProfileViewModel flows, and user actions are forwarded back to it. A single
 * LaunchedEffect loads the record and then listens for three view-model signals: deletion pops the
 * screen, saving reports the record id and resumes a pending action, and notifications become
 * snackbars. Local boolean flags decide which dialog is open. Export and acquisition with unsaved
 * changes first ask to save, and the onSaved listener then finishes the deferred step.
 */
package vet.inpulse.app.registration.screens.records.nibp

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
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.component.KoinComponent
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.acquisition.shared.screens.RecordAcquisitionScreen
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.screens.establishments.EstablishmentListScreen
import vet.inpulse.app.registration.screens.patients.PatientListScreen
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.screens.records.ecg.asButtonStatus
import vet.inpulse.app.registration.screens.records.ecg.loadRecordingLottieData
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianListScreen
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianReceiver
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileNotification
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianType
import vet.inpulse.app.registration.views.records.component.SelectKnowSpeciesDialogView
import vet.inpulse.app.registration.views.records.component.StartAcquisitionButton
import vet.inpulse.app.registration.views.records.nbip.NibpRecordProfileView
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.toKnownSpecies
import vet.inpulse.app.shared.views.ButtonStatus
import vet.inpulse.app.shared.views.ButtonWithProgressIndicatorView
import vet.inpulse.app.shared.views.StreamDownloadProgressView
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.views.DiscardChangesDialog
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.shared.window.WindowRef
import vet.inpulse.app.util.perPlatformExportPdf
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.utils.normalize
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.acquisition_text
import zalnenex.app.generated.resources.delete
import zalnenex.app.generated.resources.edit_nibp_record
import zalnenex.app.generated.resources.export_pdf_icon_description
import zalnenex.app.generated.resources.exporting_pdf_text
import zalnenex.app.generated.resources.in_acquisition_text
import zalnenex.app.generated.resources.new_nibp_record
import zalnenex.app.generated.resources.nibp_record
import zalnenex.app.generated.resources.record_delete_confirmation
import zalnenex.app.generated.resources.save
import zalnenex.app.generated.resources.select_species_to_start
import zalnenex.app.generated.resources.unsaved_changes
import kotlin.uuid.Uuid

/**
 * Profile of one NIBP record: its details and measurements, PDF export and the entry point to the
 * acquisition. With a [receiverId], the saved record is reported back to the screen that opened
 * this one.
 */
class NibpRecordProfileScreen(
    override val recordId: Uuid,
    private val patientId: Uuid?,
    private val receiverId: Uuid?
) : KoinComponent, RecordProfileScreen {
    /**
     * The key depends only on recordId, so two instances of this screen for the same record
     * produce equal keys.
     */
    override val key: String = "NibpRecordProfileScreen+${recordId}"

    @Composable
    override fun Content() {
        // The screen model is created with the record id only; the optional patientId is handed to
        // it later through load() inside the LaunchedEffect.
        val viewModel = rememberScreenModel { NibpRecordProfileViewModel(recordId) }
        val eventBus: RegistrationAppEventBus = koinInject()
        val stringsRepository: StringsRepository = koinInject()
        val settings: InpulseSettings = koinInject()
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current
        val windowManager = LocalWindowManager.current
        val scope = rememberCoroutineScope()

        // Each open window is observed here so the acquisition overlay can find the window that
        // belongs to this record.
        val windows by windowManager.windows.collectAsState()
        val loading by viewModel.loading.collectAsState()
        val refCode by viewModel.refCode.collectAsState()
        val recordStart by viewModel.selectedRecordStart.collectAsState()
        val drugsInCourse by viewModel.drugsInCourse.collectAsState()
        val comments by viewModel.comments.collectAsState()
        val conclusion by viewModel.conclusion.collectAsState()
        val syncError by viewModel.syncError.collectAsState()
        val patientName by viewModel.patientName.collectAsState()
        val responsibleName by viewModel.responsibleName.collectAsState()
        val establishmentName by viewModel.establishmentName.collectAsState()
        val selectedPatient by viewModel.selectedPatient.collectAsState()
        val selectedResponsible by viewModel.selectedResponsible.collectAsState()
        val selectedEstablishment by viewModel.selectedEstablishment.collectAsState()
        // Measurements, chart mode and the systolic, mean and diastolic results come from the view
        // model's allCharts holder rather than from the view model itself.
        val nibpMeasurements by viewModel.allCharts.nibpMeasurements.collectAsState()
        val chartMode by viewModel.allCharts.currentNibpChartMode.collectAsState()
        val systolicResult by viewModel.allCharts.systolicResult.collectAsState()
        val meanResult by viewModel.allCharts.meanResult.collectAsState()
        val diastolicResult by viewModel.allCharts.diastolicResult.collectAsState()
        val downloadProgress by viewModel.dataDownloadProgress.collectAsState()
        val isDownloadable by viewModel.isDownloadable.collectAsState()
        val isInAcquisition by viewModel.isCurrentlyAcquiring.collectAsState()
        val isPersisted by viewModel.isPersisted.collectAsState()
        val hasChanges by viewModel.hasChanges.collectAsState()
        val canAcquire by viewModel.canAcquire.collectAsState()
        val pdfExportState by viewModel.pdfExportState.collectAsState()

        // Null when no patient is selected or when toKnownSpecies gives null for the patient's
        // species; startAcquisition() treats null as a reason to ask the user for a species.
        val knownSpecies by remember(selectedPatient) { derivedStateOf { selectedPatient?.species?.toKnownSpecies() } }
        // True only for the Downloading and Preparing states; every other SyncDownloadProgress
        // value hides the progress view and re-enables the download button.
        val isDownloadingRecordData by remember(downloadProgress) {
            derivedStateOf { downloadProgress is SyncDownloadProgress.Downloading || downloadProgress is SyncDownloadProgress.Preparing }
        }
        // A persisted record shows the edit title and an unsaved one the new-record title; this
        // switches as soon as the first save makes isPersisted true.
        val title by remember(isPersisted) {
            derivedStateOf { if (isPersisted) Res.string.edit_nibp_record else Res.string.new_nibp_record }
        }
        val recordingLottieData by rememberLottieComposition { loadRecordingLottieData() }
        // Int.MAX_VALUE iterations keep the recording animation looping for as long as it is
        // composed.
        val recordingLottieProgress = animateLottieCompositionAsState(recordingLottieData, iterations = Int.MAX_VALUE)
        val recordString = stringResource(Res.string.nibp_record)
        // Recomputed only when pdfExportState changes, so the export button's status is not
        // rebuilt on unrelated recompositions.
        val buttonStatus = remember(pdfExportState) { pdfExportState.asButtonStatus() }

        // Set and cleared by the file-picker callbacks given to perPlatformExportPdf; while true,
        // the export button stays disabled.
        var isSelectingPdfPath by remember { mutableStateOf(false) }
        // The species, discard and save-before dialogs use rememberSaveable and so survive state
        // restoration, while the delete dialog and the picker flag use plain remember and reset.
        var openSelectKnownSpeciesDialog by rememberSaveable { mutableStateOf(false) }
        var confirmExamDeleteDialog by remember { mutableStateOf(false) }
        var confirmDiscardChangesDialog by rememberSaveable { mutableStateOf(false) }
        var confirmSaveBeforeExportPdfDialog by rememberSaveable { mutableStateOf(false) }
        var confirmSaveBeforeStartAcquisitionDialog by rememberSaveable { mutableStateOf(false) }

        // With a known species, acquisition starts at once; otherwise the species dialog opens and
        // that dialog's selection starts it instead.
        fun startAcquisition() {
            val species = knownSpecies
            if (species == null) openSelectKnownSpeciesDialog = true else viewModel.startAcquisition(species)
        }

        // Exports only when the view model reports exportable data, passing the record title,
        // reference code, patient name and start time for the file; the actual export runs through
        // viewModel::exportPdf.
        fun getPathToSavePdf() {
            if (viewModel.canExportPdf()) {
                perPlatformExportPdf(
                    inpulseSettings = settings,
                    pickerScope = scope,
                    recordString = recordString,
                    refCode = refCode,
                    patientName = patientName,
                    recordStart = recordStart,
                    onOpenFilePicker = { isSelectingPdfPath = true },
                    onCloseFilePicker = { isSelectingPdfPath = false },
                    onExportPdf = viewModel::exportPdf
                )
            } else {
                // The NoData notification reaches the user through the notifications collector in
                // the LaunchedEffect, which turns it into a snackbar.
                viewModel.emitNotification(NibpRecordProfileNotification.FailedToBuildPdf.NoData)
            }
        }

        // Both the top-bar arrow and the system back button come here, so unsaved changes always
        // raise the discard dialog before the screen is popped.
        fun onBackPressed() {
            if (hasChanges) confirmDiscardChangesDialog = true else navigator.pop()
        }

        // Keyed on the view model, so this block runs once per screen model and not on every
        // recomputation.
        LaunchedEffect(viewModel) {
            // The collectors below start only after load() returns, so they cannot observe
            // emissions from before loading finished.
            viewModel.load(patientId = patientId)
            launch { viewModel.onDeleted.collect { navigator.pop() } }
            // For each save, the record id is first sent to the receiver, if there is one, and
            // then any action the save-before dialog deferred is resumed.
            launch {
                viewModel.onSaved.collect { savedRecordId ->
                    receiverId?.let {
                        eventBus.sendEvent(RegistrationAppEvent.NibpRecordPicked(it, savedRecordId))
                    }
                    // Clearing the flag also closes the save-before dialog, because it stays open
                    // while either flag is true.
                    if (confirmSaveBeforeStartAcquisitionDialog) {
                        confirmSaveBeforeStartAcquisitionDialog = false
                        startAcquisition()
                    }
                    if (confirmSaveBeforeExportPdfDialog) {
                        confirmSaveBeforeExportPdfDialog = false
                        getPathToSavePdf()
                    }
                }
            }
            // This collect runs in the effect's own coroutine and never returns on its own, so it
            // must come after the two launch calls or they would never start.
            viewModel.notifications.collect { notification ->
                snackbarSender.send(
                    AppNotificationContent(AppSnackbarVisuals(notification.getMessage(), level = notification.level))
                )
            }
        }

        // Enabled unconditionally, so the system back action is always routed through
        // onBackPressed.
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
                    // Disabled while a download is preparing or running, so a second download
                    // cannot be requested from this button.
                    IconButton(onClick = { viewModel.downloadData() }, enabled = !isDownloadingRecordData) {
                        Icon(Icons.Default.Download, contentDescription = null)
                    }
                }
                IconButton(onClick = { viewModel.save() }, enabled = !isPersisted || hasChanges) {
                    // Save is enabled when the record is unsaved or has changes; a brand-new
                    // record can be saved even if nothing was edited.
                    Icon(Icons.Default.Save, contentDescription = stringResource(Res.string.save))
                }
                if (isPersisted) {
                    // Delete only opens the confirmation; the delete itself happens in the
                    // dialog's confirm button.
                    IconButton(onClick = { confirmExamDeleteDialog = true }) {
                        Icon(Icons.Default.Delete, contentDescription = stringResource(Res.string.delete))
                    }
                }
            }
        )

        // Children of the Box are stacked, so the loading spinner declared after the Column is
        // drawn over the whole form.
        Box(Modifier.fillMaxSize()) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Content appears only while isDownloadingRecordData is true; otherwise the block
                // is empty and the animation collapses it.
                AnimatedContent(isDownloadingRecordData) {
                    if (it) StreamDownloadProgressView(downloadProgress)
                }
                // Shown only while this record is being acquired, and offers a way back to the
                // acquisition window.
                AnimatedVisibility(isInAcquisition) {
                    AcquisitionOverlay(
                        windows = windows,
                        windowManager = windowManager,
                        recordingLottieProgress = { recordingLottieProgress.progress },
                        recordingLottieData = recordingLottieData,
                    )
                }

                // A null chart mode falls back to Online. The patient, establishment and
                // responsible pickers receive the view model id, and the clear actions set each
                // choice to null.
                NibpRecordProfileView(
                    modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 16.dp, vertical = 8.dp),
                    examDate = stringsRepository.getDateAtTime(recordStart),
                    referenceCode = refCode,
                    syncErrorMessage = syncError,
                    speciesErrorMessage = null,
                    patient = patientName,
                    establishment = establishmentName,
                    responsible = responsibleName,
                    drugsInCourse = drugsInCourse,
                    comments = comments,
                    conclusion = conclusion,
                    nibpMeasurements = nibpMeasurements,
                    systolicResult = systolicResult,
                    meanResult = meanResult,
                    diastolicResult = diastolicResult,
                    chartMode = chartMode ?: NibpChartMode.Online,
                    onOpenHistoryChartRequest = viewModel::openHistoryChart,
                    onDeleteMeasurement = viewModel::deleteNibpMeasurement,
                    onFavoriteMeasurement = { viewModel.setFavoriteNibpResult(it) },
                    onSelectMeasurement = viewModel::openReviewChart,
                    onReferenceCodeChanged = viewModel::changeRefCode,
                    onPatientChangeRequest = { navigator.push(PatientListScreen(selectedPatient?.id, viewModel.id)) },
                    onEstablishmentChangeRequest = {
                        navigator.push(EstablishmentListScreen(selectedEstablishment?.id, viewModel.id))
                    },
                    onResponsibleChangeRequest = {
                        navigator.push(
                            VeterinarianListScreen(
                                selectedResponsible?.id,
                                VeterinarianReceiver(viewModel.id, VeterinarianType.RESPONSIBLE)
                            )
                        )
                    },
                    onDrugsInCourseChanged = viewModel::changeDrugsInCourse,
                    onCommentsChanged = viewModel::changeComments,
                    onConclusionChanged = viewModel::changeConclusion,
                    onPatientClearAction = { viewModel.changePatient(null) },
                    onResponsibleClearAction = { viewModel.changeResponsible(null) },
                    onEstablishmentClearAction = { viewModel.changeEstablishment(null) },
                )

                // With unsaved changes, the click opens the save-before dialog and export resumes
                // from the onSaved collector; otherwise the export path is chosen immediately.
                ButtonWithProgressIndicatorView(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    status = buttonStatus,
                    idleText = stringResource(Res.string.export_pdf_icon_description),
                    progressText = "${stringResource(Res.string.exporting_pdf_text)}...",
                    enabled = buttonStatus != ButtonStatus.IN_PROGRESS && !isSelectingPdfPath,
                    onClick = {
                        if (hasChanges) confirmSaveBeforeExportPdfDialog = true else getPathToSavePdf()
                    },
                )

                // The start button exists only while canAcquire is true, and is disabled during an
                // acquisition that is already running.
                AnimatedVisibility(canAcquire) {
                    Box(Modifier.background(MaterialTheme.colorScheme.background)) {
                        // The background behind the button keeps content underneath from showing
                        // through during the visibility animation.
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

            // The spinner covers the form only while the view model reports loading.
            if (loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }

        // The dialog is closed before delete() is called; leaving the screen then happens only
        // when onDeleted emits.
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

        // The chosen species is handed straight to startAcquisition for this acquisition; the
        // dialog is closed first.
        if (openSelectKnownSpeciesDialog) {
            SelectKnowSpeciesDialogView(
                selectMessage = stringResource(
                    Res.string.select_species_to_start,
                    stringResource(Res.string.acquisition_text).normalize()
                ),
                onDismissRequest = { openSelectKnownSpeciesDialog = false },
                onSpeciesSelected = { species ->
                    openSelectKnownSpeciesDialog = false
                    viewModel.startAcquisition(species)
                }
            )
        }

        // Confirming pops the screen without saving, so pending edits are dropped.
        if (confirmDiscardChangesDialog) {
            DiscardChangesDialog(
                onDismiss = { confirmDiscardChangesDialog = false },
                onConfirm = {
                    confirmDiscardChangesDialog = false
                    navigator.pop()
                }
            )
        }

        // One dialog serves both deferred actions. Dismissing clears both flags and cancels the
        // action.
        if (confirmSaveBeforeExportPdfDialog || confirmSaveBeforeStartAcquisitionDialog) {
            ConfirmDialog(
                title = stringResource(Res.string.unsaved_changes),
                onDismissRequest = {
                    confirmSaveBeforeExportPdfDialog = false
                    confirmSaveBeforeStartAcquisitionDialog = false
                },
                confirmButton = {
                    TextButton(onClick = { viewModel.save() }) {
                        // The confirm button only calls save() and leaves the flags set, so the
                        // dialog stays visible until onSaved arrives and the collector clears the
                        // flag and runs the pending action.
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
        // The whole row is clickable, and the clip applies the medium shape to the click ripple.
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .clip(MaterialTheme.shapes.medium)
                .clickable {
                    // Takes the first window whose screen is a RecordAcquisitionScreen for this
                    // recordId; if no such window exists, the click does nothing.
                    windows.find { (it.screen as? RecordAcquisitionScreen)?.recordRef?.recordId == recordId }
                        ?.let { windowManager.bringToFront(it.id) }
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Progress is passed as a lambda, so the animation value is read when the painter
            // draws rather than when the screen recomposes.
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
