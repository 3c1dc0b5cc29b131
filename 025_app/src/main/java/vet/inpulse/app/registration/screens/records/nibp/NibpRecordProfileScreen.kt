package vet.inpulse.app.registration.screens.records.nibp

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.internal.BackHandler

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.acquisition_text
import zalnenex.app.generated.resources.edit_nibp_record
import zalnenex.app.generated.resources.export_pdf_icon_description
import zalnenex.app.generated.resources.exporting_pdf_text
import zalnenex.app.generated.resources.new_nibp_record
import zalnenex.app.generated.resources.nibp_record
import zalnenex.app.generated.resources.record_delete_confirmation
import zalnenex.app.generated.resources.select_species_to_start
import zalnenex.app.generated.resources.unsaved_changes

import io.github.alexzhirkevich.compottie.JsonString
import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition

import kotlinx.coroutines.launch
import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.component.KoinComponent

import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.screens.establishments.EstablishmentListScreen
import vet.inpulse.app.registration.screens.patients.PatientListScreen
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.screens.records.ecg.asButtonStatus
import vet.inpulse.app.registration.screens.responsibles.ResponsibleListScreen
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel
import vet.inpulse.app.registration.views.records.component.SelectKnowSpeciesDialogView
import vet.inpulse.app.registration.views.records.nbip.NibpRecordProfileView
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.toKnownSpecies
import vet.inpulse.app.shared.views.ButtonStatus
import vet.inpulse.app.shared.views.ButtonWithProgressIndicatorView
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.views.DiscardChangesDialog
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.core.models.repository.StringsRepository
import vet.inpulse.shared.utils.normalize

/**
 * Profile screen of a NIBP record: it wires the view model, the injected services,
 * the dialogs and the record view together.
 */
class NibpRecordProfileScreen(
    override val recordId: Uuid,
    private val patientId: Uuid?,
    private val receiverId: Uuid?
) : KoinComponent, RecordProfileScreen {
    /**
     * The key embeds recordId so two profile screens for different records stay distinct in the
     * navigator's stack and screen-model cache; profiles of the same record share one key.
     */
    override val key: String = "NibpRecordProfileScreen+$recordId"

    @Composable
    override fun Content() {
        // The view model is cached per screen key, so it survives recomposition and is rebuilt
        // only for a new screen instance.
        val viewModel = rememberScreenModel { NibpRecordProfileViewModel(recordId) }
        val eventBus: RegistrationAppEventBus = koinInject()
        val stringsRepository: StringsRepository = koinInject()
        val settings: InpulseSettings = koinInject()
        val scope = rememberCoroutineScope()
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current
        val windowManager = LocalWindowManager.current

        val windows by windowManager.windows.collectAsState()
        // The State object itself is kept, not just its value, because getPathToSavePdf reads it
        // later from a coroutine and must see the value current at that moment rather than one
        // captured at composition.
        val refCodeState = viewModel.refCode.collectAsState()
        val refCode by refCodeState
        val drugsInCourse by viewModel.drugsInCourse.collectAsState()
        val comments by viewModel.comments.collectAsState()
        val conclusion by viewModel.conclusion.collectAsState()
        // Kept as a State for the same reason as refCodeState: the PDF path code reads it after
        // the save completes.
        val patientNameState = viewModel.patientName.collectAsState()
        val patientName by patientNameState
        val establishmentName by viewModel.establishmentName.collectAsState()
        val responsibleName by viewModel.responsibleName.collectAsState()
        val selectedPatient by viewModel.selectedPatient.collectAsState()
        val selectedEstablishment by viewModel.selectedEstablishment.collectAsState()
        val selectedResponsible by viewModel.selectedResponsible.collectAsState()
        // Kept as a State so the PDF export reads the record start current when it runs.
        val selectedRecordStartState = viewModel.selectedRecordStart.collectAsState()
        val selectedRecordStart by selectedRecordStartState
        val nibpSystolicResult by viewModel.allCharts.systolicResult.collectAsState()
        val nibpMeanResult by viewModel.allCharts.meanResult.collectAsState()
        val nibpDiastolicResult by viewModel.allCharts.diastolicResult.collectAsState()
        val nibpMeasurements by viewModel.allCharts.nibpMeasurements.collectAsState()
        val currentNibpChartMode by viewModel.allCharts.currentNibpChartMode.collectAsState()
        val loading by viewModel.loading.collectAsState()
        val dataDownloadProgress by viewModel.dataDownloadProgress.collectAsState()
        val isDownloadable by viewModel.isDownloadable().collectAsState()
        val canAcquire by viewModel.canAcquire.collectAsState()
        val hasData by viewModel.hasData.collectAsState()
        val syncError by viewModel.syncError.collectAsState()
        val inCurrentlyAcquiring by viewModel.isCurrentlyAcquiring().collectAsState()
        val isPersisted by viewModel.isPersisted().collectAsState()
        val hasChanges by viewModel.hasChanges.collectAsState()
        val pdfExportState by viewModel.pdfExportState.collectAsState()
        // Null when no patient is selected or the species is not a known one; both cases route
        // acquisition through the species dialog.
        val knownSpecies by remember(selectedPatient) { derivedStateOf { selectedPatient?.species?.toKnownSpecies() } }
        // Preparing counts as downloading too, so the progress banner and the top bar treat both
        // phases as a download in progress.
        val isDownloadRecordData by remember(dataDownloadProgress) { derivedStateOf { dataDownloadProgress is SyncDownloadProgress.Downloading || dataDownloadProgress is SyncDownloadProgress.Preparing }  }

        val recordingLottieData by rememberLottieComposition {
            LottieCompositionSpec.JsonString(Res.readBytes("files/recording.json").decodeToString())
        }
        // Loops for as long as the acquisition banner is shown
        val recordingLottieProgress = animateLottieCompositionAsState(
            recordingLottieData,
            iterations = Int.MAX_VALUE
        )

        val title by remember(isPersisted) {
            derivedStateOf {
                if (isPersisted) Res.string.edit_nibp_record
                else Res.string.new_nibp_record
            }
        }

        var showSelectSpecieDialog by rememberSaveable { mutableStateOf(false) }
        var showExamDeleteDialog by rememberSaveable { mutableStateOf(false) }
        var showUnsavedChangesDialog by rememberSaveable { mutableStateOf(false) }
        var confirmSaveBeforeExportPdfDialog by rememberSaveable { mutableStateOf(false) }
        var confirmSaveBeforeStartAcquisitionDialog by rememberSaveable { mutableStateOf(false) }
        // Held as a MutableState rather than a delegate so getPathToSavePdf can set and clear it;
        // while true, the export button stays disabled, which blocks a second path picker from
        // opening.
        val isSelectingPdfPathState = rememberSaveable { mutableStateOf(false) }
        val isSelectingPdfPath by isSelectingPdfPathState

        val buttonStatus = remember(pdfExportState) { pdfExportState.asButtonStatus() }
        // Export is disabled while an export runs or a path is being chosen, so at most one export
        // flow runs at a time.
        val enableExportButton by remember(
            buttonStatus,
            isSelectingPdfPath
        ) { derivedStateOf { buttonStatus != ButtonStatus.IN_PROGRESS && !isSelectingPdfPath } }

        val recordString = stringResource(Res.string.nibp_record)

        // Keyed on the view model, so this runs once per view model instance and not on every
        // recomposition.
        LaunchedEffect(viewModel) {
            // A patient passed in at construction is applied to the record before any saved event
            // is handled.
            patientId?.let {
                viewModel.changePatient(it)
            }

            // Each save finishes whatever action asked for it. A flag is cleared before the action
            // runs, so a later save does not repeat it.
            launch {
                viewModel.savedEvents.collect {
                    // Every save notifies the receiver, whether or not a pending action follows.
                    eventBus.notifyRecordChanged(receiverId)
                    if (confirmSaveBeforeStartAcquisitionDialog) {
                        confirmSaveBeforeStartAcquisitionDialog = false
                        // Read once into a local so the null check and the start call see the same
                        // value.
                        val species = knownSpecies
                        // Without a known species, acquisition cannot start directly, so the user
                        // is asked to pick one.
                        if (species == null) showSelectSpecieDialog = true
                        else viewModel.startAcquisition(species)
                    }
                    // Both flags are checked independently; if both were set, one save starts
                    // acquisition and opens the PDF path picker.
                    if (confirmSaveBeforeExportPdfDialog) {
                        confirmSaveBeforeExportPdfDialog = false
                        getPathToSavePdf(
                            viewModel = viewModel,
                            settings = settings,
                            scope = scope,
                            recordString = recordString,
                            refCode = refCodeState,
                            patientName = patientNameState,
                            selectedRecordStart = selectedRecordStartState,
                            isSelectingPdfPath = isSelectingPdfPathState
                        )
                    }
                }
            }
            // Snackbar and navigation collectors run in their own children so neither blocks the
            // saved-events collector; all three are cancelled when the effect leaves composition.
            launch { viewModel.observeSnackbar(snackbarSender) }
            launch { viewModel.observeNavigation(navigator) }
        }

        // Only intercepts back when there are unsaved changes; otherwise the navigator's default
        // pop applies. The else branch covers hasChanges changing between enabling and invocation.
        BackHandler(
            enabled = hasChanges
        ) {
            if (hasChanges) showUnsavedChangesDialog = true
            else navigator.pop()
        }

        // The top-bar back icon repeats the back handler's rule: unsaved changes ask for
        // confirmation before popping.
        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(title),
            navigationIcon = {
                NibpRecordProfileNavigationIcon(
                    onBack = {
                        if (hasChanges) showUnsavedChangesDialog = true
                        else navigator.pop()
                    }
                )
            },
            actions = {
                NibpRecordProfileTopBarActions(
                    viewModel = viewModel,
                    isDownloadable = isDownloadable,
                    isDownloadRecordData = isDownloadRecordData,
                    downloadProgress = dataDownloadProgress,
                    isPersisted = isPersisted,
                    onDeleteClick = { showExamDeleteDialog = true },
                    hasChanges = hasChanges
                )
            }
        )

        Box(
            modifier = Modifier
                .fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The content is empty when not downloading, so the banner animates in and out as
                // the download state toggles.
                AnimatedContent(
                    targetState = isDownloadRecordData
                ) { isDownloadingRecord ->
                    if (isDownloadingRecord) {
                        DownloadProgressContent(dataDownloadProgress)
                    }
                }

                AnimatedVisibility(
                    visible = inCurrentlyAcquiring
                ) {
                    AcquisitionContent(
                        windows = windows,
                        screen = this@NibpRecordProfileScreen,
                        windowManager = windowManager,
                        recordingLottieProgress = recordingLottieProgress,
                        recordingLottieComposition = recordingLottieData
                    )
                }

                // Arguments are positional, so their order must match NibpRecordProfileView's
                // parameter list exactly.
                NibpRecordProfileView(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    stringsRepository.getDateAtTime(selectedRecordStart),
                    refCode,
                    syncError,
                    null,
                    patientName,
                    establishmentName,
                    responsibleName,
                    drugsInCourse,
                    comments,
                    conclusion,
                    nibpMeasurements,
                    nibpSystolicResult,
                    nibpMeanResult,
                    nibpDiastolicResult,
                    currentNibpChartMode,
                    viewModel::refreshCharts,
                    viewModel::removeMeasurement,
                    viewModel::changeRecordStart,
                    viewModel::changeNibpChartMode,
                    viewModel::changeRefCode,
                    {
                        // The list screens get the current selection to highlight and the view
                        // model id, presumably to report the choice back to this record.
                        navigator.push(PatientListScreen(selectedPatient?.id, viewModel.id))
                    },
                    {
                        navigator.push(EstablishmentListScreen(selectedEstablishment?.id, viewModel.id))
                    },
                    {
                        navigator.push(ResponsibleListScreen(selectedResponsible?.id, viewModel.id))
                    },
                    viewModel::changeDrugsInCourse,
                    viewModel::changeComments,
                    viewModel::changeConclusion,
                    { viewModel.changePatient(null) },
                    { viewModel.changeResponsible(null) },
                    { viewModel.changeEstablishment(null) },
                )

                // With unsaved changes, export first asks to save; the export then continues from
                // the saved-events collector once the save lands.
                ButtonWithProgressIndicatorView(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    status = buttonStatus,
                    enabled = enableExportButton,
                    text = stringResource(Res.string.export_pdf_icon_description),
                    loadingText = "${stringResource(Res.string.exporting_pdf_text)}...",
                    onClick = {
                        if (hasChanges) confirmSaveBeforeExportPdfDialog = true
                        else getPathToSavePdf(
                            viewModel = viewModel,
                            settings = settings,
                            scope = scope,
                            recordString = recordString,
                            refCode = refCodeState,
                            patientName = patientNameState,
                            selectedRecordStart = selectedRecordStartState,
                            isSelectingPdfPath = isSelectingPdfPathState
                        )
                    },
                )

                // When hasChanges is true, StartAcquisitionContent receives the callback that
                // opens the save-first dialog; after the save, the collector starts acquisition or
                // asks for a species.
                AnimatedVisibility(visible = canAcquire) {
                    StartAcquisitionContent(
                        hasChanges = hasChanges,
                        onShowSaveBeforeStartAcquisitionDialog = { confirmSaveBeforeStartAcquisitionDialog = true },
                        knownSpecies = knownSpecies,
                        onShowSelectSpecieDialog = { showSelectSpecieDialog = true },
                        viewModel = viewModel,
                        isCurrentlyAcquiring = inCurrentlyAcquiring,
                        hasCharts = hasData
                    )
                }
            }

            // Drawn last inside the Box so the spinner overlays the content while loading.
            if (loading) {
                Box(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator()
                }
            }
        }

        if (showExamDeleteDialog) {
            ConfirmDialog(
                message = stringResource(Res.string.record_delete_confirmation),
                onDismiss = { showExamDeleteDialog = false },
                confirmButton = {
                    ExamDeleteDialogButtons(viewModel, onDismiss = { showExamDeleteDialog = false })
                }
            )
        }

        // The species picked here is passed straight to startAcquisition and is not stored on the
        // patient by this screen.
        if (showSelectSpecieDialog) {
            val msg = stringResource(
                Res.string.select_species_to_start,
                stringResource(Res.string.acquisition_text).normalize()
            )

            SelectKnowSpeciesDialogView(
                message = msg,
                onDismiss = { showSelectSpecieDialog = false },
                onConfirm = { selectedSpecies ->
                    showSelectSpecieDialog = false
                    viewModel.startAcquisition(selectedSpecies)
                })
        }

        if (showUnsavedChangesDialog) {
            DiscardChangesDialog(
                onDismiss = { showUnsavedChangesDialog = false },
                onConfirm = {
                    showUnsavedChangesDialog = false
                    navigator.pop()
                })
        }

        // One dialog serves both pending actions. Dismissing clears both flags, so neither action
        // runs after a later save.
        if (confirmSaveBeforeExportPdfDialog || confirmSaveBeforeStartAcquisitionDialog) {
            ConfirmDialog(
                message = stringResource(Res.string.unsaved_changes),
                onDismiss = {
                    confirmSaveBeforeExportPdfDialog = false
                    confirmSaveBeforeStartAcquisitionDialog = false
                },
                confirmButton = { UnsavedChangesButtons(viewModel) },
                dismissButton = { UnsavedChangesDismissButton() }
            )
        }
    }
}
