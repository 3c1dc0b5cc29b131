/*
 * Shows and edits one NIBP record. Content collects the view model's flows into Compose state,
 * fills the shared top bar, lays out the record form with PDF export and acquisition controls, and
 * shows dialogs driven by saveable boolean flags. Export and acquisition both check for unsaved
 * edits first: the button raises a confirm flag, and when the view model later emits a saved
 * event, the LaunchedEffect collector clears that flag and resumes the pending action. The private
 * helpers take State or MutableState holders rather than plain values, so each read happens when
 * the helper runs. getPathToSavePdf is called both by the export button and by the saved-event
 * collector.
 */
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
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import vet.inpulse.app.acquisition.shared.screens.RecordAcquisitionScreen
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.shared.window.WindowRef
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.automirrored.filled.Launch
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import cafe.adriel.voyager.navigator.Navigator
import zalnenex.app.generated.resources.in_acquisition_text
import io.github.alexzhirkevich.compottie.LottieAnimationState
import io.github.alexzhirkevich.compottie.LottieCompositionResult
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianListScreen
import vet.inpulse.app.registration.screens.veterinarians.VeterinarianReceiver
import vet.inpulse.app.registration.viewModels.veterinarians.VeterinarianType
import vet.inpulse.app.registration.views.records.component.iconSize
import vet.inpulse.app.shared.views.StreamDownloadProgressView
import vet.inpulse.core.models.model.Establishment
import vet.inpulse.core.models.model.Veterinarian
import zalnenex.app.generated.resources.open_current_acquisition
import vet.inpulse.app.registration.views.records.component.StartAcquisitionButton
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.PatientItem
import vet.inpulse.core.models.record_data.BloodPressureResult
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import io.github.alexzhirkevich.compottie.LottieComposition
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.StringResource
import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileNotification
import vet.inpulse.app.shared.views.ButtonState
import vet.inpulse.app.util.perPlatformExportPdf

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
     * Includes recordId, so profiles of different records get distinct keys in the navigator,
     * while two instances for the same record produce the same key.
     */
    override val key: String = "NibpRecordProfileScreen+$recordId"

    @Composable
    override fun Content() {
        // rememberScreenModel builds the view model once for this screen and keeps it across
        // recompositions, so every flow below is read from the same instance bound to recordId.
        val viewModel = rememberScreenModel { NibpRecordProfileViewModel(recordId) }
        // These three services are resolved from Koin on each composition rather than held as
        // class fields.
        val eventBus: RegistrationAppEventBus = koinInject()
        val stringsRepository: StringsRepository = koinInject()
        val settings: InpulseSettings = koinInject()
        val scope = rememberCoroutineScope()
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current
        val windowManager = LocalWindowManager.current

        // The open window list is later searched for an acquisition window belonging to this
        // record.
        val windows by windowManager.windows.collectAsState()
        // The State holder is kept next to its delegate so getPathToSavePdf can read the value
        // current at click time, not a value captured at an earlier composition; patientNameState
        // and selectedRecordStartState follow the same pattern.
        val refCodeState = viewModel.refCode.collectAsState()
        val refCode by refCodeState
        val drugsInCourse by viewModel.drugsInCourse.collectAsState()
        val comments by viewModel.comments.collectAsState()
        val conclusion by viewModel.conclusion.collectAsState()
        val patientNameState = viewModel.patientName.collectAsState()
        val patientName by patientNameState
        val establishmentName by viewModel.establishmentName.collectAsState()
        val responsibleName by viewModel.responsibleName.collectAsState()
        val selectedPatient by viewModel.selectedPatient.collectAsState()
        val selectedEstablishment by viewModel.selectedEstablishment.collectAsState()
        val selectedResponsible by viewModel.selectedResponsible.collectAsState()
        val selectedRecordStartState = viewModel.selectedRecordStart.collectAsState()
        val selectedRecordStart by selectedRecordStartState
        // The three pressure results, the measurement map and the chart mode all come from the
        // view model's allCharts group and are passed to the record view as they are.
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
        // Drives both the acquisition banner and the enabled state of the start button. When it is
        // true the banner shows and the button is disabled.
        val inCurrentlyAcquiring by viewModel.isCurrentlyAcquiring().collectAsState()
        val isPersisted by viewModel.isPersisted().collectAsState()
        val hasChanges by viewModel.hasChanges.collectAsState()
        val pdfExportState by viewModel.pdfExportState.collectAsState()
        // Re-derived whenever selectedPatient changes. It is null when no patient is selected or
        // the patient has no species, and a null here sends the start-acquisition paths to the
        // species dialog instead of starting directly.
        val knownSpecies by remember(selectedPatient) { derivedStateOf { selectedPatient?.species?.toKnownSpecies() } }
        // True only for Preparing or Downloading. Any other progress, Error included, counts as
        // not downloading, which hides the progress strip.
        val isDownloadRecordData by remember(dataDownloadProgress) { derivedStateOf { dataDownloadProgress is SyncDownloadProgress.Downloading || dataDownloadProgress is SyncDownloadProgress.Preparing }  }

        // Loads the bundled animation JSON as text and parses it into a Lottie composition; the
        // result is remembered, so the file is read again only if this composable leaves and
        // re-enters composition.
        val recordingLottieData by rememberLottieComposition {
            LottieCompositionSpec.JsonString(Res.readBytes("files/recording.json").decodeToString())
        }
        // Loops for as long as the acquisition banner is shown
        val recordingLottieProgress = animateLottieCompositionAsState(
            recordingLottieData,
            iterations = Int.MAX_VALUE
        )

        // The title is "edit" once the record is persisted and "new" before that, and it flips on
        // the first successful save.
        val title by remember(isPersisted) {
            derivedStateOf {
                if (isPersisted) Res.string.edit_nibp_record
                else Res.string.new_nibp_record
            }
        }

        // rememberSaveable keeps the dialog flags across state restoration, so an open dialog
        // comes back open instead of being lost.
        var showSelectSpecieDialog by rememberSaveable { mutableStateOf(false) }
        var showExamDeleteDialog by rememberSaveable { mutableStateOf(false) }
        var showUnsavedChangesDialog by rememberSaveable { mutableStateOf(false) }
        // Set when export is requested with unsaved edits; the saved-event collector clears it and
        // starts the export.
        var confirmSaveBeforeExportPdfDialog by rememberSaveable { mutableStateOf(false) }
        // Set when acquisition is requested with unsaved edits; the saved-event collector clears
        // it and starts acquisition or opens the species dialog.
        var confirmSaveBeforeStartAcquisitionDialog by rememberSaveable { mutableStateOf(false) }
        // Held as a MutableState rather than a delegate so getPathToSavePdf can flip it from the
        // platform export callbacks.
        val isSelectingPdfPathState = rememberSaveable { mutableStateOf(false) }
        val isSelectingPdfPath by isSelectingPdfPathState

        // Remapped only when pdfExportState changes; it decides whether the export button shows
        // its progress style.
        val buttonStatus = remember(pdfExportState) { pdfExportState.asButtonStatus() }
        // Export stays disabled while an export is in progress or the path picker is open, so a
        // second export cannot start on top of the first. For example, IN_PROGRESS with no picker
        // open gives false, and any other status with the picker closed gives true.
        val enableExportButton by remember(
            buttonStatus,
            isSelectingPdfPath
        ) { derivedStateOf { buttonStatus != ButtonStatus.IN_PROGRESS && !isSelectingPdfPath } }

        // Resolved during composition because stringResource is composable and cannot be called
        // from the click handler or the saved-event coroutine that use it.
        val recordString = stringResource(Res.string.nibp_record)

        // Keyed on the view model, so this runs once per view model instance. A non-null patientId
        // from the constructor preselects that patient before any events are collected.
        LaunchedEffect(viewModel) {
            patientId?.let {
                viewModel.changePatient(it)
            }

            // Runs in its own child coroutine so the snackbar and navigation observers below start
            // without waiting on it.
            launch {
                viewModel.savedEvents.collect {
                    // Each save notifies the bus with receiverId, even when no follow-up action is
                    // pending.
                    eventBus.notifyRecordChanged(receiverId)
                    // The flag is a delegated snapshot state, so the collector sees the value
                    // current when the save arrives. It is cleared before acting so a second save
                    // event does not start a second acquisition.
                    if (confirmSaveBeforeStartAcquisitionDialog) {
                        confirmSaveBeforeStartAcquisitionDialog = false
                        // Copied into a local so the null check can smart-cast. A null species
                        // opens the picker, and its confirm handler starts acquisition later.
                        val species = knownSpecies
                        if (species == null) showSelectSpecieDialog = true
                        else viewModel.startAcquisition(species)
                    }
                    // Cleared before the export starts, so later saves do not export again.
                    if (confirmSaveBeforeExportPdfDialog) {
                        confirmSaveBeforeExportPdfDialog = false
                        // Goes through the same path as a direct export click, so the no-data
                        // check still applies after saving.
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
            // Both observers run as children of this effect and are cancelled with it when the
            // screen leaves composition.
            launch { viewModel.observeSnackbar(snackbarSender) }
            launch { viewModel.observeNavigation(navigator) }
        }

        // Back presses are intercepted only while there are unsaved changes. In that case the
        // discard dialog opens instead of leaving the screen.
        BackHandler(
            enabled = hasChanges
        ) {
            if (hasChanges) showUnsavedChangesDialog = true
            else navigator.pop()
        }

        // The shared top bar is reconfigured on every recomposition of this screen, so title, back
        // icon and actions always reflect the current state.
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
                // Animates the download strip in and out as isDownloadRecordData toggles. When the
                // target is false the content is empty.
                AnimatedContent(
                    targetState = isDownloadRecordData
                ) { isDownloadingRecord ->
                    if (isDownloadingRecord) {
                        // Collects the flow again here to hand the view a State holder rather than
                        // a snapshot value.
                        DownloadProgressContent(viewModel.dataDownloadProgress.collectAsState(), isDownloadingRecord)
                    }
                }

                // The banner is visible only while this record is being acquired. It gets the
                // window manager and list so a click can reach the capture window.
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

                // Every argument here is positional, so the order must match the view's parameter
                // list. Several neighbors share a type (drugsInCourse, comments and conclusion are
                // all strings), so a reorder on either side would swap fields without a compile
                // error.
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
                        // Each picker gets the currently selected id, or null if none, plus the
                        // view model id it receives alongside it.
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

                // The button label switches to the loading text while buttonStatus is in progress.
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

                // The start control is shown only when the view model reports that acquisition is
                // possible. Inside it, the unsaved-changes check mirrors the export button.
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

            // Drawn after the column inside the same Box, so the spinner sits above the form for
            // as long as loading is true.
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

        // The delete confirmation is shown while its flag is set; dismissing only clears the flag
        // and deletes nothing.
        if (showExamDeleteDialog) {
            ConfirmDialog(
                title = stringResource(Res.string.record_delete_confirmation),
                onDismissRequest = { showExamDeleteDialog = false },
                confirmButton = {
                    ExamDeleteDialogButtons(viewModel, onDismiss = { showExamDeleteDialog = false })
                }
            )
        }

        if (showSelectSpecieDialog) {
            // The message is built from the species prompt with the normalized acquisition word
            // substituted into it.
            val msg = stringResource(
                Res.string.select_species_to_start,
                stringResource(Res.string.acquisition_text).normalize()
            )

            // The dialog closes before acquisition starts, so it does not reappear if starting
            // triggers a recomposition.
            SelectKnowSpeciesDialogView(
                message = msg,
                onDismiss = { showSelectSpecieDialog = false },
                onConfirm = { selectedSpecies ->
                    showSelectSpecieDialog = false
                    viewModel.startAcquisition(selectedSpecies)
                })
        }

        // Confirming discards by popping the screen without saving; dismissing keeps the user on
        // the form with the edits intact.
        if (showUnsavedChangesDialog) {
            DiscardChangesDialog(
                onDismiss = { showUnsavedChangesDialog = false },
                onConfirm = {
                    showUnsavedChangesDialog = false
                    navigator.pop()
                })
        }

        // One dialog serves both pending actions. Dismissing clears both flags, so a later manual
        // save does not trigger an export or an acquisition.
        if (confirmSaveBeforeExportPdfDialog || confirmSaveBeforeStartAcquisitionDialog) {
            ConfirmDialog(
                title = stringResource(Res.string.unsaved_changes),
                onDismissRequest = {
                    confirmSaveBeforeExportPdfDialog = false
                    confirmSaveBeforeStartAcquisitionDialog = false
                },
                confirmButton = { UnsavedChangesButtons(viewModel) },
                cancelButton = { UnsavedChangesDismissButton() }
            )
        }
    }

/**
 * Shows the error icon, with end padding, when the last download failed; in every other state it
 * shows the download icon.
 */
@Composable
    private fun downloadIcon(downloadProgress: State<SyncDownloadProgress>) {
        if (downloadProgress.value is SyncDownloadProgress.Error) {
            Icon(Icons.Default.Error, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
        } else {
            Icon(Icons.Default.Download, contentDescription = null)
        }
    }

/**
 * Disabled while record data is downloading, so repeated taps cannot start parallel downloads.
 */
@Composable
    private fun downloadButton(
        viewModel: NibpRecordProfileViewModel,
        isDownloadingRecordData: State<Boolean>,
        downloadProgress: State<SyncDownloadProgress>,
        animatedVisibilityScope: AnimatedVisibilityScope,
    ) {
        IconButton(
            onClick = remember(viewModel) { viewModel::downloadRecordDataAction },
            enabled = !isDownloadingRecordData.value,
        ) { downloadIcon(downloadProgress) }
    }

/**
 * Emits nothing when visible is false. A click only raises the confirmation flag, and deletion
 * happens from the dialog.
 */
@Composable
    private fun deleteExamButton(
        confirmExamDeleteDialog: MutableState<Boolean>,
        animatedContentScope: AnimatedContentScope,
        visible: Boolean,
    ) {
        if (visible) {
            IconButton(
                onClick = remember(confirmExamDeleteDialog) { { confirmExamDeleteDialog.value = true } },
            ) { Icon(Icons.Default.Delete, contentDescription = null) }
        }
    }

/**
 * Picks the first open window whose screen is an acquisition screen for this recordId and raises
 * it. If none matches, it returns without doing anything.
 */
private fun bringAcquisitionWindowToFront(windowManager: WindowManager, windows: State<List<WindowRef>>) {
        val target = windows.value.find {
            (it.screen as? RecordAcquisitionScreen)?.recordRef?.recordId == recordId
        } ?: return
        windowManager.bringToFront(target.id)
    }

// Row shown while acquiring; clicking it opens the capture windows.
    @Composable
    private fun RecordingRow(
        windows: State<*>,
        windowManager: WindowManager,
        recordingLottieProgress: LottieAnimationState,
        recordingLottieData: LottieCompositionResult,
    ) {
        // The row is clipped to the medium shape before it is made clickable, so the click ripple
        // follows the rounded bounds.
        Row(
            modifier = Modifier
                .clip(MaterialTheme.shapes.medium)
                .clickable {
                    openWindows(windowManager, windows, this)
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The banner icon animates with the same looping progress as the screen-level
            // animation state passed in.
            val iconComposition = recordingComposition(recordingLottieData)
            // Progress is read inside a lambda, so the painter fetches the current frame when it
            // draws instead of this row reading it at composition.
            val iconProgress = remember(recordingLottieProgress) { { recordingLottieProgress.value.toFloat() } }

            Image(
                painter = rememberLottiePainter(
                    composition = iconComposition,
                    progress = iconProgress,
                ),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 4.dp)
                    .size(iconSize)
            )
            Text(
                modifier = Modifier.padding(start = 8.dp),
                text = stringResource(Res.string.in_acquisition_text),
                style = MaterialTheme.typography.labelMedium
            )
            Icon(
                imageVector = Icons.AutoMirrored.Default.Launch,
                contentDescription = null,
                modifier = Modifier
                    .padding(end = 4.dp)
                    .size(iconSize)
            )
        }

    }

/**
 * Opens the establishment picker with the current establishment id, or null, plus the view model
 * id.
 */
private fun openEstablishmentList(
        navigator: Navigator,
        viewModel: NibpRecordProfileViewModel,
        selectedEstablishment: State<Establishment?>,
    ) {
        navigator.push(
            EstablishmentListScreen(
                selectedEstablishment.value?.id,
                viewModel.id,
            )
        )
    }

/**
 * Reuses the veterinarian list as the responsible picker: the receiver carries the view model id
 * with the RESPONSIBLE type attached.
 */
private fun openVeterinarianList(
        navigator: Navigator,
        viewModel: NibpRecordProfileViewModel,
        selectedResponsible: State<Veterinarian?>,
    ) {
        navigator.push(
            VeterinarianListScreen(
                selectedResponsible.value?.id,
                VeterinarianReceiver(viewModel.id, VeterinarianType.RESPONSIBLE)
            )
        )
    }

/**
 * targetState is not read here; the strip shows whatever progress the holder carries.
 */
@Composable
    private fun AnimatedContentScope.DownloadProgressContent(
        downloadProgress: State<SyncDownloadProgress?>,
        targetState: Boolean
    ) {
        StreamDownloadProgressView(downloadProgressOf(downloadProgress))
    }

    /**
     * Centers a tooltip-wrapped acquisition row across the full width. The tooltip text comes from
     * the open-current-acquisition resource.
     */
    @Composable
    @Suppress("LongParameterList")
    private fun AnimatedVisibilityScope.acquisitionTooltipRow(
        windows: State<List<WindowRef>>,
        screen: NibpRecordProfileScreen,
        windowManager: WindowManager,
        recordingLottieProgress: LottieAnimationState,
        recordingLottieData: LottieCompositionResult,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            InpTooltipView(
                content = {
                    acquisitionTooltipContent(
                        windows = windows,
                        screen = screen,
                        windowManager = windowManager,
                        recordingLottieProgress = recordingLottieProgress,
                        recordingLottieData = recordingLottieData,
                    )
                },
                contentDescription = stringResource(Res.string.open_current_acquisition),
            )
        }
    }

    /**
     * The button is disabled during an acquisition and shown only when the record has data. The
     * click lambda is remembered on the holders themselves, so it is rebuilt only if a holder
     * changes, and it reads their values at click time.
     */
    @Composable
    private fun AnimatedVisibilityScope.startAcquisitionContent(
        hasChanges: State<Boolean>,
        confirmSaveBeforeStartAcquisitionDialog: MutableState<Boolean>,
        knownSpecies: State<KnownSpecies>,
        openSelectKnownSpeciesDialog: MutableState<Boolean>,
        viewModel: NibpRecordProfileViewModel,
        isInAcquisition: State<Boolean>,
        hasData: State<Boolean>,
    ) {
        StartAcquisitionButton(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            enabled = !readIsInAcquisition(isInAcquisition),
            visible = readHasData(hasData),
            onClick = remember(
                hasChanges,
                confirmSaveBeforeStartAcquisitionDialog,
                knownSpecies,
                openSelectKnownSpeciesDialog,
                viewModel,
            ) {
                {
                    // Unsaved edits must be confirmed before a new acquisition starts
                    if (readHasChanges(hasChanges)) {
                        setConfirmSaveBeforeStartAcquisitionDialog(confirmSaveBeforeStartAcquisitionDialog, true)
                    } else {
                        startAcquisition(
                            viewModel = viewModel,
                            knownSpecies = knownSpecies,
                            openSelectKnownSpeciesDialog = openSelectKnownSpeciesDialog,
                        )
                    }
                }
            },
        )
    }

/**
 * Closes the confirmation dialog before asking the view model to delete, so the dialog is already
 * gone when deletion completes.
 */
private fun deleteExam(
        viewModel: NibpRecordProfileViewModel,
        confirmExamDeleteDialog: MutableState<Boolean>,
    ) {
        setConfirmExamDeleteDialog(confirmExamDeleteDialog, false)
        viewModel.delete()
    }

/**
 * Starts acquisition with the chosen species first, then closes the picker.
 */
private fun selectSpecies(
        viewModel: NibpRecordProfileViewModel,
        openSelectKnownSpeciesDialog: MutableState<Boolean>,
        species: KnownSpecies,
    ) {
        viewModel.startAcquisition(species)
        setOpenSelectKnownSpeciesDialog(openSelectKnownSpeciesDialog, false)
    }

/**
 * Clears the discard flag before popping, so the dialog is not left raised.
 */
private fun discardChanges(
        navigator: Navigator,
        confirmDiscardChangesDialog: MutableState<Boolean>,
    ) {
        setConfirmDiscardChangesDialog(confirmDiscardChangesDialog, false)
        navigator.pop()
    }

    /**
     * Each read helper returns its holder's value at call time. When called during composition,
     * that read subscribes the caller to recomposition.
     */
    private fun readWindows(windows: State<List<WindowRef>>): List<WindowRef> = windows.value

private fun readRefCode(refCode: State<String>): String = refCode.value

private fun readDrugsInCourse(drugsInCourse: State<String>): String = drugsInCourse.value

private fun readComments(comments: State<String>): String = comments.value

private fun readConclusion(conclusion: State<String>): String = conclusion.value

private fun readPatientName(patientName: State<String>): String = patientName.value

private fun readEstablishmentName(establishmentName: State<String>): String = establishmentName.value

private fun readResponsibleName(responsibleName: State<String>): String = responsibleName.value

private fun readSelectedPatient(selectedPatient: State<PatientItem?>): PatientItem? = selectedPatient.value

private fun readSelectedEstablishment(selectedEstablishment: State<Establishment?>): Establishment? =
        selectedEstablishment.value

private fun readSelectedResponsible(selectedResponsible: State<Veterinarian?>): Veterinarian? =
        selectedResponsible.value

private fun readSelectedRecordStart(selectedRecordStart: State<Long?>): Long? = selectedRecordStart.value

private fun readNibpSystolicResult(nibpSystolicResult: State<BloodPressureResult>): BloodPressureResult =
        nibpSystolicResult.value

private fun readNibpMeanResult(nibpMeanResult: State<BloodPressureResult>): BloodPressureResult =
        nibpMeanResult.value

private fun readNibpDiastolicResult(nibpDiastolicResult: State<BloodPressureResult>): BloodPressureResult =
        nibpDiastolicResult.value

private fun readNibpMeasurements(
        nibpMeasurements: State<Map<Uuid, NibpMeasurementChartData>>,
    ): Map<Uuid, NibpMeasurementChartData> = nibpMeasurements.value

private fun readCurrentNibpChartMode(currentNibpChartMode: State<NibpChartMode>): NibpChartMode =
        currentNibpChartMode.value

private fun readLoading(loading: State<Boolean>): Boolean = loading.value

private fun readDownloadProgress(downloadProgress: State<SyncDownloadProgress>): SyncDownloadProgress =
        downloadProgress.value

private fun readIsDownloadable(isDownloadable: State<Boolean>): Boolean = isDownloadable.value

private fun readCanAcquire(canAcquire: State<Boolean>): Boolean = canAcquire.value

private fun readHasData(hasData: State<Boolean>): Boolean = hasData.value

private fun readSyncError(syncError: State<String?>): String? = syncError.value

private fun readIsInAcquisition(isInAcquisition: State<Boolean>): Boolean = isInAcquisition.value

private fun readIsPersisted(isPersisted: State<Boolean>): Boolean = isPersisted.value

/**
 * Shared by startAcquisitionContent's click handler to decide whether to ask for a save first.
 */
private fun readHasChanges(hasChanges: State<Boolean>): Boolean = hasChanges.value

    /**
     * Returns the export state value at the moment of the call.
     */
    private fun readPdfExportState(pdfExportState: State<ButtonState>): ButtonState {
        return pdfExportState.value
    }

/**
 * Returns null when no species is known; startAcquisition relies on that null to open the species
 * picker.
 */
private fun readKnownSpecies(knownSpecies: State<KnownSpecies?>): KnownSpecies? {
        return knownSpecies.value
    }

private fun readIsDownloadingRecordData(isDownloadingRecordData: State<Boolean>): Boolean {
        return isDownloadingRecordData.value
    }

/**
 * Null until the animation composition has finished loading.
 */
private fun readRecordingLottieData(recordingLottieData: LottieCompositionResult): LottieComposition? {
        return recordingLottieData.value
    }

private fun readTitle(title: State<StringResource>): StringResource {
        return title.value
    }

private fun readOpenSelectKnownSpeciesDialog(openSelectKnownSpeciesDialog: MutableState<Boolean>): Boolean {
        return openSelectKnownSpeciesDialog.value
    }

/**
 * Setting true opens the species picker, and setting false closes it.
 */
private fun writeOpenSelectKnownSpeciesDialog(
        openSelectKnownSpeciesDialog: MutableState<Boolean>,
        value: Boolean,
    ) {
        openSelectKnownSpeciesDialog.value = value
    }

private fun readConfirmExamDeleteDialog(confirmExamDeleteDialog: MutableState<Boolean>): Boolean {
        return confirmExamDeleteDialog.value
    }

/**
 * Writing false closes the delete confirmation.
 */
private fun writeConfirmExamDeleteDialog(
        confirmExamDeleteDialog: MutableState<Boolean>,
        value: Boolean,
    ) {
        confirmExamDeleteDialog.value = value
    }

private fun readConfirmDiscardChangesDialog(confirmDiscardChangesDialog: MutableState<Boolean>): Boolean {
        return confirmDiscardChangesDialog.value
    }

private fun writeConfirmDiscardChangesDialog(
        confirmDiscardChangesDialog: MutableState<Boolean>,
        value: Boolean,
    ) {
        confirmDiscardChangesDialog.value = value
    }

    /**
     * This helper and the three below have no private modifier, so they are callable from outside
     * the class.
     */
    fun readConfirmSaveBeforeExportPdfDialog(confirmSaveBeforeExportPdfDialog: MutableState<Boolean>): Boolean {
        return confirmSaveBeforeExportPdfDialog.value
    }

fun writeConfirmSaveBeforeExportPdfDialog(
        confirmSaveBeforeExportPdfDialog: MutableState<Boolean>,
        value: Boolean,
    ) {
        confirmSaveBeforeExportPdfDialog.value = value
    }

fun readConfirmSaveBeforeStartAcquisitionDialog(confirmSaveBeforeStartAcquisitionDialog: MutableState<Boolean>): Boolean {
        return confirmSaveBeforeStartAcquisitionDialog.value
    }

fun writeConfirmSaveBeforeStartAcquisitionDialog(
        confirmSaveBeforeStartAcquisitionDialog: MutableState<Boolean>,
        value: Boolean,
    ) {
        confirmSaveBeforeStartAcquisitionDialog.value = value
    }

private fun readIsSelectingPdfPath(isSelectingPdfPath: MutableState<Boolean>): Boolean {
        return isSelectingPdfPath.value
    }

/**
 * While true, enableExportButton evaluates to false.
 */
private fun writeIsSelectingPdfPath(
        isSelectingPdfPath: MutableState<Boolean>,
        value: Boolean,
    ) {
        isSelectingPdfPath.value = value
    }

private fun readEnableExportButton(enableExportButton: State<Boolean>): Boolean {
        return enableExportButton.value
    }

/**
 * Reads the reference code, patient name and start time at call time and hands them to the
 * platform export. The two callbacks set isSelectingPdfPath to true and back to false, and
 * viewModel::exportPdf receives the result.
 */
private fun getPathToSavePdf(
        viewModel: NibpRecordProfileViewModel,
        settings: InpulseSettings,
        scope: CoroutineScope,
        recordString: String,
        refCode: State<String>,
        patientName: State<String>,
        selectedRecordStart: State<Long?>,
        isSelectingPdfPath: MutableState<Boolean>,
    ) {
        // When the record has no data locally or remotely, no picker opens; a NoData notification
        // is emitted instead.
        if (viewModel.hasDataLocalOrRemote()) {
            perPlatformExportPdf(
                settings,
                scope,
                recordString,
                readRefCode(refCode),
                readPatientName(patientName),
                readSelectedRecordStart(selectedRecordStart),
                { writeIsSelectingPdfPath(isSelectingPdfPath, true) },
                { writeIsSelectingPdfPath(isSelectingPdfPath, false) },
                viewModel::exportPdf,
            )
        } else {
            viewModel.emitNotification(NibpRecordProfileNotification.FailedToBuildPdf.NoData)
        }
    }

    /**
     * With no known species the picker opens, and its confirm starts acquisition. Otherwise
     * acquisition starts directly with the patient's species.
     */
    private fun startAcquisition(
        viewModel: NibpRecordProfileViewModel,
        knownSpecies: State<KnownSpecies?>,
        openSelectKnownSpeciesDialog: MutableState<Boolean>,
    ) {
        val speciesValue = readKnownSpecies(knownSpecies)
        // An identity comparison with null behaves the same as an equality check here.
        if (speciesValue === null) {
            writeOpenSelectKnownSpeciesDialog(openSelectKnownSpeciesDialog, true)
        } else {
            viewModel.startAcquisition(speciesValue)
        }
    }

    /**
     * Without unsaved changes the screen is popped at once; with them, the discard dialog is
     * raised instead.
     */
    private fun onBackPressed(
        navigator: Navigator,
        hasChanges: State<Boolean>,
        confirmDiscardChangesDialog: MutableState<Boolean>,
    ) {
        if (readHasChanges(hasChanges)) {
            writeConfirmDiscardChangesDialog(confirmDiscardChangesDialog, true)
        } else {
            navigator.pop()
        }
    }

/**
 * Delegates every press to onBackPressed, so the icon follows the same rules as the top bar back
 * action.
 */
@Composable
    private fun BackIconButton(
        hasChanges: State<Boolean>,
        confirmDiscardChangesDialog: MutableState<Boolean>,
        navigator: Navigator,
    ) {
        IconButton(
            onClick = { onBackPressed(navigator, hasChanges, confirmDiscardChangesDialog) },
            content = {
                UpstreamIcons.UpArrow(
                    AppIcons.ArrowBack,
                    resource("cd.navigate_up"),
                )
            },
        )
    }

/**
 * The download action appears only when the record is downloadable, and the persisted-dependent
 * content animates when persistence changes.
 */
@Composable
    private fun RowScope.ActionButtons(
        viewModel: NibpRecordProfileViewModel,
        isDownloadable: State<Boolean>,
        isDownloadingRecordData: State<Boolean>,
        downloadProgress: State<Float>,
        isPersisted: State<Boolean>,
        confirmExamDeleteDialog: MutableState<Boolean>,
        hasChanges: State<Boolean>,
    ) {
        AnimatedVisibility(
            readIsDownloadable(isDownloadable),
            content = {
                renderDownloadContent(
                    viewModel,
                    isDownloadingRecordData,
                    downloadProgress,
                    this,
                )
            },
        )

        AnimatedContent(
            readIsPersisted(isPersisted),
            content = {
                renderPersistedContent(confirmExamDeleteDialog, this, it)
            },
        )

        // Save is enabled for a record that is not yet persisted, or for a persisted one with
        // changes. For example, persisted with no changes gives false, and not persisted gives
        // true whatever the changes.
        IconButton(
            onClick = { viewModel.saveRecord() },
            content = {
                UpstreamIcons.Save(
                    painter = AppIcons.Save,
                    description = resource("cd.save_rosc_btn"),
                )
            },
            enabled = !readIsPersisted(isPersisted) || readHasChanges(hasChanges),
        )
    }

    /**
     * Uses the error container colors to mark the action as destructive. A click goes through
     * deleteExamConfirmed with the dialog flag.
     */
    @Composable
    private fun DeleteExamButton(
        confirmExamDeleteDialog: MutableState<Boolean>,
        viewModel: NibpRecordProfileViewModel,
    ) {
        Button(
            onClick = { deleteExamConfirmed(viewModel, confirmExamDeleteDialog) },
            colors = ButtonDefaults.buttonColors().copy(
                containerColor = MaterialTheme.colorScheme.errorContainer,
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            ),
            content = {
                Text(resourceText("text_delete_exam"))
            },
        )
    }

    /**
     * A click calls saveRecord on the view model.
     */
    @Composable
    private fun ViewModelButton(viewModel: NibpRecordProfileViewModel) {
        Button(
            onClick = { viewModel.saveRecord() },
            content = {
                Text(resourceText("text_discard"))
            },
        )
    }
}
