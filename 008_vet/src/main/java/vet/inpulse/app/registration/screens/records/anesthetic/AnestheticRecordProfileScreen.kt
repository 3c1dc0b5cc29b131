/*
 * Shows one anesthetic record as a Voyager screen. It builds an AnestheticRecordProfileViewModel
 * for the record id and collects its state flows. It renders a tab pager, a download progress row,
 * an in-acquisition row, a PDF export button and a start-acquisition button, under a top bar with
 * download, save and delete actions. User actions call the view model, and its onDeleted, onSaved
 * and notifications flows come back through one LaunchedEffect that pops the screen, passes the
 * saved id to the requesting screen, resumes a pending action and shows snackbars. Export and
 * acquisition first ask to save unsaved changes, and that choice is kept in flags that onSaved
 * reads later.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerDefaults
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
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
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.internal.BackHandler
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.acquisition_text
import zalnenex.app.generated.resources.anesthesia_info
import zalnenex.app.generated.resources.anesthetic_record
import zalnenex.app.generated.resources.delete
import zalnenex.app.generated.resources.downloading_record_data
import zalnenex.app.generated.resources.edit_anesthetic_record
import zalnenex.app.generated.resources.export_pdf_icon_description
import zalnenex.app.generated.resources.exporting_pdf_text
import zalnenex.app.generated.resources.left_arrow_dicriptionn
import zalnenex.app.generated.resources.left_chevron_icon
import zalnenex.app.generated.resources.new_anesthetic_record
import zalnenex.app.generated.resources.record_delete_confirmation
import zalnenex.app.generated.resources.save
import zalnenex.app.generated.resources.select_species_to_start
import zalnenex.app.generated.resources.unsaved_changes
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Clock
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.registration.RegistrationAppEventBus
import vet.inpulse.app.registration.screens.records.RecordProfileScreen
import vet.inpulse.app.registration.viewModels.records.anesthetic.AnestheticRecordNotification
import vet.inpulse.app.registration.viewModels.records.anesthetic.AnestheticRecordProfileViewModel
import vet.inpulse.app.registration.views.records.anesthetic.AnestheticRecordTabs
import vet.inpulse.app.registration.views.records.component.SelectKnowSpeciesDialogView
import vet.inpulse.app.registration.views.shared.GenericHorizontalTabs
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.toKnownSpecies
import vet.inpulse.app.shared.views.ButtonStatus
import vet.inpulse.app.shared.views.ButtonWithProgressIndicatorView
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.views.DiscardChangesDialog
import vet.inpulse.app.shared.window.LocalWindowManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.automirrored.filled.Launch
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Save
import androidx.compose.ui.draw.clip
import io.github.alexzhirkevich.compottie.LottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import zalnenex.app.generated.resources.in_acquisition_text
import vet.inpulse.app.acquisition.shared.screens.RecordAcquisitionScreen
import vet.inpulse.app.registration.RegistrationAppEvent
import vet.inpulse.app.registration.screens.records.anesthetic.trans.AnestheticRecordTransTab
import vet.inpulse.app.registration.views.records.component.StartAcquisitionButton
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.views.ButtonState
import vet.inpulse.app.shared.views.StreamDownloadProgressView
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.shared.window.WindowRef
import vet.inpulse.app.util.perPlatformExportPdf
import vet.inpulse.core.client.cloudSync.SyncDownloadProgress
import vet.inpulse.shared.utils.normalize
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid

/**
 * Profile screen for one anesthetic record. patientId is passed to the view model's load, and
 * receiverId, when present, is the screen that receives the saved record id through the event bus.
 */
class AnestheticRecordProfileScreen(
    override val recordId: Uuid,
    private val patientId: Uuid?,
    private val receiverId: Uuid?
) : RecordProfileScreen {
    /**
     * Including the record id makes the key differ between profile screens of different records,
     * and stay the same for the same record.
     */
    override val key: String = "AnestheticRecordProfileScreen+${recordId}"

    @Composable
    override fun Content() {
        // The view model is remembered for this screen and built with this screen's recordId, so
        // it outlives recompositions of Content.
        val viewModel = rememberScreenModel<AnestheticRecordProfileViewModel> { AnestheticRecordProfileViewModel(this.recordId) }
        val eventBus: RegistrationAppEventBus = koinInject()
        val inpulseSettings: InpulseSettings = koinInject()
        val navigator = LocalNavigator.currentOrThrow
        val snackbarSender = LocalSnackbarSender.current
        val windowManager = LocalWindowManager.current

        val windows by windowManager.windows.collectAsState()
        val selectedTabIndex by viewModel.selectedTabIndex.collectAsState()
        val loading by viewModel.loading.collectAsState()
        val downloadProgress by viewModel.streamDownloadProgress.collectAsState()
        val isDownloadable by viewModel.isDownloadable.collectAsState()
        val isInAcquisition by viewModel.isCurrentlyAcquiring.collectAsState()
        val selectedPatient by viewModel.selectedPatient.collectAsState()
        val selectedAnesthesiaEnd by viewModel.selectedAnesthesiaEnd.collectAsState()
        val hasData by viewModel.hasData.collectAsState()
        val canAcquire by viewModel.canAcquire.collectAsState()
        val isPersisted by viewModel.isPersisted.collectAsState()
        val hasChanges by viewModel.hasChanges.collectAsState()
        val pdfExportState by viewModel.pdfExportState.collectAsState()
        val patientName by viewModel.patientName.collectAsState()
        val refCode by viewModel.refCode.collectAsState()
        val selectedRecordStart by viewModel.selectedRecordStart.collectAsState()
        // Null when no patient is selected or its species does not map to a known species. In that
        // case startAcquisition asks the user to pick one.
        val knownSpecies by remember(selectedPatient) { derivedStateOf { selectedPatient?.species?.toKnownSpecies() } }
        // Both the Preparing and the Downloading phases count as downloading. They show the
        // progress row and disable the download action, and any other progress value hides the
        // row.
        val isDownloadingRecordData by remember(downloadProgress) {
            derivedStateOf { downloadProgress is SyncDownloadProgress.Downloading || downloadProgress is SyncDownloadProgress.Preparing }
        }
        // A record that is not yet persisted gets the new-record title, and a stored one gets the
        // edit title.
        val title by remember(isPersisted) {
            derivedStateOf {
                if (isPersisted) Res.string.edit_anesthetic_record
                else Res.string.new_anesthetic_record
            }
        }
        val recordingLottieData by rememberLottieComposition { recordingLottieSpec() }
        // With Int.MAX_VALUE iterations the recording animation keeps looping while the
        // in-acquisition row is shown.
        val recordingLottieProgress = animateLottieCompositionAsState(recordingLottieData, iterations = Int.MAX_VALUE)
        val scope = rememberCoroutineScope()

        // True while the platform file picker for the PDF path is open, set and cleared by the
        // callbacks given to perPlatformExportPdf.
        var isSelectingPdfPath by remember { mutableStateOf(false) }

        // Reduces the export state to two values: InProgress maps to IN_PROGRESS, and every other
        // ButtonState maps to IDLE.
        val buttonStatus = remember(pdfExportState) {
            if (pdfExportState is ButtonState.InProgress) ButtonStatus.IN_PROGRESS else ButtonStatus.IDLE
        }

        // Export stays disabled while a PDF is being built and while the file picker is open, so a
        // second picker cannot be opened over the first.
        val enableExportButton by remember(buttonStatus, isSelectingPdfPath) {
            derivedStateOf { buttonStatus != ButtonStatus.IN_PROGRESS && !isSelectingPdfPath }
        }

        // Each flag opens one of the dialogs at the end of Content. The two save-before flags also
        // mark which action onSaved should continue.
        var openSelectKnownSpeciesDialog by rememberSaveable { mutableStateOf(false) }
        var confirmExamDeleteDialog by remember { mutableStateOf(false) }
        var confirmDiscardChangesDialog by rememberSaveable { mutableStateOf(false) }
        var confirmSaveBeforeExportPdfDialog by rememberSaveable { mutableStateOf(false) }
        var confirmSaveBeforeStartAcquisitionDialog by rememberSaveable { mutableStateOf(false) }

        // Ticks once a second for as long as the screen is composed. selectedAnesthesiaEnd is read
        // through its delegate on each pass, so a new end value is picked up within a second. The
        // end is in epoch milliseconds: with an end 90,000 ms after now the value is 90 s, and
        // once the end has passed it turns negative. It stays null until the first tick and
        // whenever no end is set.
        val remainingDurationToResume by produceState<Duration?>(null) {
            while (true) {
                value = selectedAnesthesiaEnd?.let { end -> (end - Clock.System.now().toEpochMilliseconds()).milliseconds }
                delay(1.seconds)
            }
        }

        // Resolved here during composition, because perPlatformExportPdf runs from a click handler
        // where stringResource cannot be called.
        val recordString = stringResource(Res.string.anesthetic_record)

        // Reads knownSpecies at call time. A patient without a known species opens the species
        // dialog, whose selection starts the acquisition instead.
        fun startAcquisition() {
            val species = knownSpecies
            if (species == null) {
                openSelectKnownSpeciesDialog = true
            } else {
                viewModel.startAcquisition(species)
            }
        }

        // Asks the view model first. If it can export, perPlatformExportPdf gets the names for the
        // file and the picker callbacks, and hands the chosen path to viewModel.exportPdf. If not,
        // a NoData notification is emitted, which the notifications collector below shows as a
        // snackbar.
        fun getPathToSavePdf() {
            if (viewModel.canExportPdf()) {
                perPlatformExportPdf(
                    inpulseSettings = inpulseSettings,
                    pickerScope = scope,
                    recordString = recordString,
                    refCode = refCode,
                    patientName = patientName,
                    recordStart = selectedRecordStart,
                    onOpenFilePicker = { isSelectingPdfPath = true },
                    onCloseFilePicker = { isSelectingPdfPath = false },
                    onExportPdf = viewModel::exportPdf
                )
            } else {
                viewModel.emitNotification(AnestheticRecordNotification.FailedToBuildPdf.NoData)
            }
        }

        // The system back and the top bar's back icon both come here, so unsaved changes always
        // raise the discard dialog before the screen is popped.
        fun onBackPressed() {
            if (hasChanges) {
                confirmDiscardChangesDialog = true
            } else navigator.pop()
        }

        // Keyed on the view model, so this runs once for the screen model. load runs first, and
        // the collectors are started only after it returns.
        LaunchedEffect(viewModel) {
            viewModel.load(patientId = patientId)
            // The record lists elsewhere follow the database, so a deleted record only has to
            // leave the back stack.
            launch { viewModel.onDeleted.collect { navigator.pop() } }
            // Runs in its own coroutine so it can collect alongside onDeleted and the
            // notifications flow.
            launch {
                viewModel.onSaved.collect { savedRecordId ->
                    // The screen that asked for a record learns which one was saved.
                    receiverId?.let {
                        eventBus.sendEvent(RegistrationAppEvent.AnestheticRecordPicked(it, savedRecordId))
                    }
                    // Continue the action that was waiting for the record to be saved
                    if (confirmSaveBeforeStartAcquisitionDialog) {
                        // The flag is cleared before the action runs, which also closes the
                        // unsaved-changes dialog that was waiting for the save.
                        confirmSaveBeforeStartAcquisitionDialog = false
                        startAcquisition()
                    }
                    // Both pending flags are checked on every save. If both were set, acquisition
                    // starts first and then the PDF path is asked for.
                    if (confirmSaveBeforeExportPdfDialog) {
                        confirmSaveBeforeExportPdfDialog = false
                        getPathToSavePdf()
                    }
                }
            }
            // Collected in the effect's own coroutine rather than a launched child. Any code
            // placed after this call would wait until the flow completes.
            viewModel.notifications.collect { notification ->
                snackbarSender.send(
                    AppNotificationContent(AppSnackbarVisuals(notification.getMessage(), level = notification.level))
                )
            }
        }

        // Always enabled, so every back press goes through onBackPressed instead of popping
        // straight away.
        BackHandler(true, ::onBackPressed)

        LocalTopBarState.currentOrThrow.properties(
            title = stringResource(title),
            navigationIcon = {
                IconButton(
                    onClick = { onBackPressed() },
                    modifier = Modifier.testTag("onLeadingIconClick"),
                ) {
                    Icon(
                        painter = painterResource(Res.drawable.left_chevron_icon),
                        contentDescription = stringResource(Res.string.left_arrow_dicriptionn),
                        tint = MaterialTheme.colorScheme.onTertiaryContainer,
                    )
                }
            },
            actions = {
                // Download only while there is cloud data not yet here, save while the record
                // is new or edited, and delete for a stored record, which asks first.
                if (isDownloadable) {
                    // Disabled while a download is preparing or running, so a second download
                    // cannot be started from the top bar.
                    IconButton(onClick = { viewModel.downloadData() }, enabled = !isDownloadingRecordData) {
                        Icon(Icons.Default.Download, contentDescription = null)
                    }
                }
                IconButton(onClick = { viewModel.save() }, enabled = !isPersisted || hasChanges) {
                    Icon(Icons.Default.Save, contentDescription = stringResource(Res.string.save))
                }
                if (isPersisted) {
                    // Only opens the confirmation dialog. The delete itself runs from that
                    // dialog's confirm button.
                    IconButton(onClick = { confirmExamDeleteDialog = true }) {
                        Icon(Icons.Default.Delete, contentDescription = stringResource(Res.string.delete))
                    }
                }
            }
        )

        Box(Modifier.fillMaxSize().testTag("anestheticRecordProfileScreen")) {
            // Tab indexes used by the pager and passed to changeTabIndex are positions in this
            // filtered list, not in AnestheticRecordTabs.entries.
            val tabs = AnestheticRecordTabs.entries.filter { it != AnestheticRecordTabs.CHARTS }
            // selectedTabIndex only sets the starting page when the pager state is first created.
            // After that the pager moves with the tab row, which reports each change back through
            // changeTabIndex.
            val pagerState = rememberPagerState(selectedTabIndex, pageCount = { tabs.size })
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                GenericHorizontalTabs(
                    items = tabs,
                    pagerState = pagerState,
                    getItemText = { it.title() },
                    selectedTabChanged = viewModel::changeTabIndex
                )

                // The empty Box in the other branch gives AnimatedContent something to animate to
                // when the download row goes away.
                AnimatedContent(isDownloadingRecordData) {
                    if (it) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(
                                stringResource(
                                    Res.string.downloading_record_data,
                                    stringResource(Res.string.anesthesia_info).normalize(),
                                ),
                                style = MaterialTheme.typography.bodyMedium
                            )
                            StreamDownloadProgressView(downloadProgress)
                        }
                    } else {
                        Box(Modifier)
                    }
                }

                // Shown while the view model reports an acquisition running for this record.
                AnimatedVisibility(isInAcquisition) {
                    AcquisitionOverlay(
                        windows = windows,
                        windowManager = windowManager,
                        recordingLottieProgress = { recordingLottieProgress.progress },
                        recordingLottieData = recordingLottieData
                    )
                }

                // Takes the height that the tab row, the status rows and the two buttons leave
                // free.
                HorizontalPager(
                    pagerState,
                    Modifier.fillMaxWidth().weight(1f),
                    flingBehavior = PagerDefaults.flingBehavior(state = pagerState)
                ) { page ->
                    when (tabs[page]) {
                        // Each tab gets only the record id.
                        AnestheticRecordTabs.INFO -> AnestheticRecordInfoTab(recordId)
                        AnestheticRecordTabs.PRE -> AnestheticRecordPreTab(recordId)
                        AnestheticRecordTabs.TRANS -> AnestheticRecordTransTab(recordId)
                        AnestheticRecordTabs.POST -> AnestheticRecordPostTab(recordId)
                        // Left out of the tab row above, so the pager never reaches it.
                        AnestheticRecordTabs.CHARTS -> Unit
                    }
                }

                // Unsaved changes open the save dialog instead of exporting. Once onSaved fires,
                // the LaunchedEffect calls getPathToSavePdf.
                ButtonWithProgressIndicatorView(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    status = buttonStatus,
                    idleText = stringResource(Res.string.export_pdf_icon_description),
                    progressText = "${stringResource(Res.string.exporting_pdf_text)}...",
                    enabled = enableExportButton,
                    onClick = {
                        if (hasChanges) {
                            confirmSaveBeforeExportPdfDialog = true
                            return@ButtonWithProgressIndicatorView
                        }
                        getPathToSavePdf()
                    },
                )

                // The acquisition button and its background appear only while the view model
                // allows acquiring.
                AnimatedVisibility(canAcquire) {
                    Box(Modifier.background(MaterialTheme.colorScheme.background)) {
                        // The button is disabled while there are changes; the branches below still
                        // guard the case where hasChanges is true.
                        // The button is disabled while there are changes or an acquisition runs;
                        // with data already recorded it offers to resume instead of starting.
                        StartAcquisitionButton(
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                            enabled = !hasChanges && !isInAcquisition,
                            canResumeAcquisition = hasData && remainingDurationToResume?.isPositive() == true,
                            onClick = {
                                if (hasChanges) {
                                    // Sets the flag that onSaved reads, so acquisition starts
                                    // after the save completes.
                                    confirmSaveBeforeStartAcquisitionDialog = true
                                } else {
                                    startAcquisition()
                                }
                            },
                        )
                    }
                }
            }

            // Drawn after the Column in the same Box, so the spinner sits over the content while
            // the view model is loading.
            if (loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        }

        if (confirmExamDeleteDialog) {
            // Confirming closes the dialog and asks the view model to delete. When onDeleted
            // emits, the screen is popped.
            ConfirmDialog(
                title = stringResource(Res.string.record_delete_confirmation),
                onDismissRequest = { confirmExamDeleteDialog = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            confirmExamDeleteDialog = false
                            viewModel.delete()
                        }
                    ) {
                        Text(stringResource(Res.string.delete))
                    }
                }
            )
        }

        if (openSelectKnownSpeciesDialog) {
            // The message names the acquisition action. The species picked here goes straight to
            // viewModel.startAcquisition, since knownSpecies is still null.
            SelectKnowSpeciesDialogView(
                selectMessage = stringResource(
                    Res.string.select_species_to_start,
                    stringResource(Res.string.acquisition_text).normalize()
                ),
                onDismissRequest = { openSelectKnownSpeciesDialog = false },
                onSpeciesSelected = { species ->
                    viewModel.startAcquisition(species)
                    openSelectKnownSpeciesDialog = false
                }
            )
        }

        if (confirmDiscardChangesDialog) {
            // Confirming leaves the screen and drops the unsaved edits without saving them.
            DiscardChangesDialog(
                onDismiss = { confirmDiscardChangesDialog = false },
                onConfirm = {
                    confirmDiscardChangesDialog = false
                    navigator.pop()
                }
            )
        }

        // One dialog serves both pending actions. Dismissing it clears both flags and cancels the
        // action. Save does not close it; it closes when onSaved clears the flag that opened it.
        if (confirmSaveBeforeExportPdfDialog || confirmSaveBeforeStartAcquisitionDialog) {
            ConfirmDialog(
                title = stringResource(Res.string.unsaved_changes),
                onDismissRequest = {
                    confirmSaveBeforeExportPdfDialog = false
                    confirmSaveBeforeStartAcquisitionDialog = false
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
        // Clicking the row looks for an open window whose screen is a RecordAcquisitionScreen for
        // this recordId and brings it to the front. When no such window exists, the click does
        // nothing.
        Row(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .clip(MaterialTheme.shapes.medium)
                .clickable {
                    // Screens of other types cast to null, so they never match the record id.
                    windows.find { (it.screen as? RecordAcquisitionScreen)?.recordRef?.recordId == recordId }
                        ?.let { windowManager.bringToFront(it.id) }
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Progress is passed as a lambda, so the animation value is read by the painter rather
            // than by this composable.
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
