/*
 * Hosts the ECG analysis window: it collects the view model's state flows, turns its notifications
 * into localized snackbar text, and lays out the analysis view with the selected module screen,
 * two status overlays and several dialogs. On entry the window is maximized and locked to sensor
 * landscape. A close request opens a finish-and-close dialog instead of closing. Choosing save
 * there sets a flag that the save-result flows read: a full save closes the analysis windows,
 * while a local-only save first shows a confirmation dialog. Leaving the composition unlocks
 * orientation and finishes the analysis in the service manager.
 */
package vet.inpulse.app.analysis.ecg.screens

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.analysis_not_ready
import zalnenex.app.generated.resources.analysis_save_no_connection
import zalnenex.app.generated.resources.analysis_saved
import zalnenex.app.generated.resources.cannot_generate_pdf_pages_not_ready
import zalnenex.app.generated.resources.changes_were_discarded
import zalnenex.app.generated.resources.empty_laudist
import zalnenex.app.generated.resources.failed_to_build_pdf
import zalnenex.app.generated.resources.failed_to_detect_waves
import zalnenex.app.generated.resources.failed_to_export_hrv_data
import zalnenex.app.generated.resources.failed_to_generate_pdf
import zalnenex.app.generated.resources.failed_to_generate_pdf_page
import zalnenex.app.generated.resources.failed_to_load_ecg_record
import zalnenex.app.generated.resources.failed_to_load_ecg_report
import zalnenex.app.generated.resources.failed_to_load_ecg_streams
import zalnenex.app.generated.resources.failed_to_open_exported_hrv_file
import zalnenex.app.generated.resources.failed_to_save_image
import zalnenex.app.generated.resources.failed_to_save_locally
import zalnenex.app.generated.resources.failed_to_upload_to_the_cloud
import zalnenex.app.generated.resources.generated_pdf
import zalnenex.app.generated.resources.hrv_data_exported
import zalnenex.app.generated.resources.image_saved_successfully
import zalnenex.app.generated.resources.morphology_analysis_generated_without_ai
import zalnenex.app.generated.resources.morphology_analysis_is_not_ready
import zalnenex.app.generated.resources.morphology_record_data_not_found
import zalnenex.app.generated.resources.morphology_segmentation_failed
import zalnenex.app.generated.resources.morphology_selection_is_over_two_waveforms
import zalnenex.app.generated.resources.screenshot_has_been_attached_to_report
import zalnenex.app.generated.resources.selection_is_overlapping_managers
import zalnenex.app.generated.resources.selection_is_overlapping_waveforms
import zalnenex.app.generated.resources.selection_is_too_long
import zalnenex.app.generated.resources.selection_is_too_small

import org.jetbrains.compose.resources.getString

import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import org.jetbrains.compose.resources.stringResource
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.analysis_save_failed_message
import zalnenex.app.generated.resources.analysis_save_failed_title
import zalnenex.app.generated.resources.analysis_saved_locally_only_message
import zalnenex.app.generated.resources.analysis_saved_locally_only_title
import zalnenex.app.generated.resources.analysis_text
import zalnenex.app.generated.resources.ecg_record
import zalnenex.app.generated.resources.load_analysis
import zalnenex.app.generated.resources.load_morphology_analysis
import zalnenex.app.generated.resources.loading
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import kotlin.uuid.Uuid
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.analysis.AnalysisView
import vet.inpulse.app.analysis.ecg.screens.components.SpeciesParamsPresetDialog
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisState
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisState
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel
import vet.inpulse.app.analysis.ecg.views.AnalysisPatientInfoDialogView
import vet.inpulse.app.analysis.ecg.views.EcgAnalysisElectrodeInversionCorrectionDialogView
import vet.inpulse.app.analysis.shared.views.FinishAndCloseAnalysisDialog
import vet.inpulse.app.root.screens.RootScreen
import vet.inpulse.app.settings.screens.EcgAnalysisFiltersSettingsScreen
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.utils.AppNotificationContent
import vet.inpulse.app.shared.utils.AppSnackbarVisuals
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.ScreenOrientation
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.app.shared.utils.rememberScreenOrientation
import vet.inpulse.app.shared.views.ConfirmDialog
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.shared.window.LockedOrientation
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.theme.AppTheme
import vet.inpulse.app.util.ScreenDialogWithController
import vet.inpulse.app.util.perPlatformExportPdf
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * Maps every notification case to its localized text. It is suspend because getString is, so it
 * can only run in a coroutine, such as the notification collector below. Cases that carry data
 * pass it as a format argument. SignalTooLong with a maximum of 2.5 seconds passes 2500 through
 * inWholeMilliseconds, which truncates any fraction of a millisecond. HasMissingWaves joins the
 * missing waves with "," and no spaces.
 */
private suspend fun EcgAnalysisViewModelNotifications.getMessage(): String = when (this) {
    EcgAnalysisViewModelNotifications.AttachScreenShot ->
        getString(Res.string.screenshot_has_been_attached_to_report)
    EcgAnalysisViewModelNotifications.SelectionIsOverlappingManagers ->
        getString(Res.string.selection_is_overlapping_managers)
    EcgAnalysisViewModelNotifications.SelectionIsOverlappingWaveforms ->
        getString(Res.string.selection_is_overlapping_waveforms)
    EcgAnalysisViewModelNotifications.GeneratedPdf ->
        getString(Res.string.generated_pdf)
    EcgAnalysisViewModelNotifications.AnalysisSaved ->
        getString(Res.string.analysis_saved)
    EcgAnalysisViewModelNotifications.MorphologyAnalysisGeneratedWithoutAi ->
        getString(Res.string.morphology_analysis_generated_without_ai)
    EcgAnalysisViewModelNotifications.FailedToLoadEcgRecord ->
        getString(Res.string.failed_to_load_ecg_record)
    EcgAnalysisViewModelNotifications.FailedToLoadEcgReport ->
        getString(Res.string.failed_to_load_ecg_report)
    EcgAnalysisViewModelNotifications.FailedToLoadEcgWaveformsData ->
        getString(Res.string.failed_to_load_ecg_streams)
    is EcgAnalysisViewModelNotifications.FailedToSaveAnalysis -> when (this) {
        EcgAnalysisViewModelNotifications.FailedToSaveAnalysis.LaudistIsEmpty ->
            getString(Res.string.empty_laudist)
        EcgAnalysisViewModelNotifications.FailedToSaveAnalysis.FailedToPersistLocal ->
            getString(Res.string.failed_to_save_locally)
        EcgAnalysisViewModelNotifications.FailedToSaveAnalysis.FailedToUploadRemote ->
            getString(Res.string.failed_to_upload_to_the_cloud)
        EcgAnalysisViewModelNotifications.FailedToSaveAnalysis.NoConnection ->
            getString(Res.string.analysis_save_no_connection)
    }
    EcgAnalysisViewModelNotifications.AnalysisIsNotReady ->
        getString(Res.string.analysis_not_ready)
    EcgAnalysisViewModelNotifications.FailedToBuildPdf ->
        getString(Res.string.failed_to_build_pdf)
    EcgAnalysisViewModelNotifications.FailedToGeneratePdf ->
        getString(Res.string.failed_to_generate_pdf)
    is EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis.SegmentationModelFailed ->
        getString(Res.string.morphology_segmentation_failed, error)
    is EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis.SignalTooLong ->
        getString(Res.string.selection_is_too_long, maximumMs.inWholeMilliseconds.toInt())
    is EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis.SignalTooShort ->
        getString(Res.string.selection_is_too_small, minimumMs.inWholeMilliseconds.toInt())
    EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis.AnalysisIsNotReady ->
        getString(Res.string.morphology_analysis_is_not_ready)
    EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis.RecordDataNotFound ->
        getString(Res.string.morphology_record_data_not_found)
    EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis.SelectionIsOverTwoWaveforms ->
        getString(Res.string.morphology_selection_is_over_two_waveforms)
    is EcgAnalysisViewModelNotifications.FailedToCreateMorphologyAnalysis.HasMissingWaves ->
        getString(Res.string.failed_to_detect_waves, missingWaves.joinToString(","))
    EcgAnalysisViewModelNotifications.ChangesWereDiscarded ->
        getString(Res.string.changes_were_discarded)
    EcgAnalysisViewModelNotifications.FailedToGeneratePdfPage ->
        getString(Res.string.failed_to_generate_pdf_page)
    EcgAnalysisViewModelNotifications.FailedToSavePdfPageAsImage ->
        getString(Res.string.failed_to_save_image)
    EcgAnalysisViewModelNotifications.PdfPageSavedAsImage ->
        getString(Res.string.image_saved_successfully)
    EcgAnalysisViewModelNotifications.PdfGenerationFailedPagesNotReady ->
        getString(Res.string.cannot_generate_pdf_pages_not_ready)
    EcgAnalysisViewModelNotifications.FailedToExportHrvData ->
        getString(Res.string.failed_to_export_hrv_data)
    EcgAnalysisViewModelNotifications.FailedToOpenExportedHrvFile ->
        getString(Res.string.failed_to_open_exported_hrv_file)
    EcgAnalysisViewModelNotifications.HrvDataExported ->
        getString(Res.string.hrv_data_exported)
}

/**
 * A Voyager screen for one analysis, identified by analysisId. That id is passed to the view
 * model, the event bus observer, every module screen, the filters dialog and the service manager's
 * finishAnalysis.
 */
class EcgAnalysisScreen(val analysisId: Uuid) : Screen {
    @Composable
    override fun Content() {
        val serviceManager = koinInject<EcgAnalysisServiceManager>()
        // The view model is injected with analysisId as its parameter, so its state belongs to
        // this analysis.
        val viewModel = koinInject<EcgAnalysisViewModel> { parametersOf(analysisId) }
        val settings = koinInject<InpulseSettings>()
        val coroutineScope = rememberCoroutineScope()
        val analysisEventBus = koinInject<EcgAnalysisEventBus>()
        val windowController = LocalWindowController.current
        val windowManager = LocalWindowManager.current
        // currentOrThrow fails if no window size class has been provided above this screen. The
        // class decides how the filters dialog is sized.
        val windowSizeClass = LocalWindowSizeClass.currentOrThrow
        // State from ViewModel
        val recordInfosViewState by viewModel.recordInfosViewState.collectAsState()
        val analysisState by viewModel.state.collectAsState()
        val ecgReportPdfState by viewModel.ecgReportPdfState.collectAsState()
        val morphologyAnalysisState by viewModel.morphologyAnalysisState.collectAsState()

        val selectedModule by viewModel.selectedModule.collectAsState()
        val timeViewState by viewModel.timeViewState.collectAsState()
        val minSamplingFrequency by viewModel.minSamplingFrequency.collectAsState()
        val analysisThemeMode by viewModel.analysisThemeMode.collectAsState()
        val filterPreset by viewModel.filterPreset.collectAsState()
        val allPdfPagesIsGenerated by viewModel.allPdfPagesIsGenerated.collectAsState()
        val isSaving by viewModel.isSaving.collectAsState()
        val showSaveFailedDialog by viewModel.showSaveFailedDialog.collectAsState()
        val electrodeInversionCorrections by viewModel.electrodeInversionCorrections.collectAsState()
        // remember is keyed on the corrections list, so the boolean is rebuilt whenever a new list
        // arrives. An empty list gives false.
        val hasElectrodeInversionCorrections by remember(electrodeInversionCorrections) {
            derivedStateOf { electrodeInversionCorrections.isNotEmpty() }
        }

        // Intermediate UI States
        var openRecordInfosDialog by rememberSaveable { mutableStateOf(false) }
        var openElectrodeInversionModal by rememberSaveable { mutableStateOf(false) }
        var openSpeciesParamsSheet by rememberSaveable { mutableStateOf(false) }
        val exportPdfState by viewModel.ecgReportPdfState.collectAsState()

        val filtersSettingsDialogController = rememberDialogController()

        // These calls sit outside any effect, so they run again on every recomposition of Content.
        windowController?.updateTitle(stringResource(Res.string.analysis_text))
        windowController?.lockOrientation(LockedOrientation.SENSOR_LANDSCAPE)

        var showCloseConfirmation by rememberSaveable { mutableStateOf(false) }
        // The handler does not close the window. It sets showCloseConfirmation and returns false,
        // so closing goes through the FinishAndCloseAnalysisDialog below.
        windowController?.closeHandler = {
            showCloseConfirmation = true
            false
        }
        // Set only by the save-and-finish path. The onSaved collector or the onSavedLocallyOnly
        // collector consumes it and clears it before acting, so a later plain save does not close
        // the windows.
        var shouldCloseAfterSaved by rememberSaveable { mutableStateOf(false) }
        // Plain remember rather than rememberSaveable, so this dialog does not survive state
        // restoration.
        var showSavedLocallyOnlyDialog by remember { mutableStateOf(false) }

        // Keyboard focus for hotkeys
        val focusRequester = remember { FocusRequester() }

        // Dark mode
        val osIsDark = isSystemInDarkTheme()
        // Resolves the analysis theme preference. For example, SYSTEM with the OS in dark mode
        // gives true, and LIGHT gives false whatever the OS does. The remember keys make the value
        // follow changes to either input.
        val darkMode by remember(analysisThemeMode, osIsDark) {
            derivedStateOf {
                when (analysisThemeMode) {
                    ThemeMode.LIGHT -> false
                    ThemeMode.DARK -> true
                    ThemeMode.SYSTEM -> osIsDark
                }
            }
        }

        // Read here because stringResource is composable. The onPdfRequest lambda that uses the
        // string is not.
        val recordString = stringResource(Res.string.ecg_record)

        // Closes the phrase bank windows and this window, then brings the root window to front
        fun closeAnalysisWindows() {
            // The window list is read once. Phrase bank windows are closed first, then this
            // window, and the root window is found in the same list. If there is no RootScreen
            // window, nothing is brought to the front.
            val windows = windowManager.windows.value
            windows
                .filter { it.screen is PhraseBankTextFieldScreen }
                .forEach { windowManager.closeWindowId(it.id) }
            windowController?.close()
            windows.firstOrNull { it.screen is RootScreen }?.let { windowManager.bringToFront(it.id) }
        }

        // The constant key makes this run once each time the screen enters the composition.
        LaunchedEffect("maximizeOrFullscreen") {
            windowController?.maximize()
        }

        // Only events addressed to this analysis are handled. Keyed on analysisId, the observer
        // restarts only when the analysis changes.
        LaunchedEffect(analysisId) {
            analysisEventBus.observeEvents(analysisId) { event ->
                handleAppEvent(viewModel, event)
            }
        }

        // Each emission of onSaved closes the windows only when the save came from the finish
        // dialog. Without that flag, an ordinary save keeps the analysis open.
        LaunchedEffect(viewModel) {
            viewModel.onSaved.collect {
                if (shouldCloseAfterSaved) {
                    shouldCloseAfterSaved = false
                    closeAnalysisWindows()
                }
            }
        }

        // The theme wraps both the scaffold and the dialogs, so all of them follow the analysis's
        // own dark-mode setting.
        AppTheme(darkTheme = darkMode) {
            ScreenScaffold(modifier = Modifier.fillMaxSize()) { paddingValues ->
                val snackbarHostState = LocalSnackbarSender.current

                // Placed inside the scaffold content so that it reads the snackbar sender from
                // there. Each notification is resolved to text by getMessage and sent with the
                // notification's own level.
                LaunchedEffect(viewModel) {
                    viewModel.notifications.collect { notification ->
                        snackbarHostState.send(
                            AppNotificationContent(
                                snackbarVisuals = AppSnackbarVisuals(
                                    message = notification.getMessage(),
                                    level = notification.level,
                                ),
                            )
                        )
                    }
                }

                // After a local-only save that came from the finish dialog, the windows are not
                // closed. The flag is cleared and the saved-locally dialog is shown, and only that
                // dialog's OK button closes the windows.
                LaunchedEffect(viewModel) {
                    viewModel.onSavedLocallyOnly.collect {
                        if (shouldCloseAfterSaved) {
                            shouldCloseAfterSaved = false
                            showSavedLocallyOnlyDialog = true
                        }
                    }
                }

                // In a Box, later children draw over earlier ones, so the two state overlays below
                // sit on top of AnalysisView. Only the bottom scaffold padding is applied.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(bottom = paddingValues.calculateBottomPadding()),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The key handler acts only on KeyDown. A steps back with goToPrev and D steps
                    // forward with goToNext, and both return true to consume the event. Any other
                    // key, and every key-up event, returns false so it keeps propagating. The
                    // handler needs focus, which is requested in the content below.
                    AnalysisView(
                        modifier = Modifier
                            .fillMaxSize()
                            .focusRequester(focusRequester)
                            .onKeyEvent { keyEvent ->
                                if (keyEvent.type == KeyEventType.KeyDown) {
                                    when (keyEvent.key) {
                                        Key.A -> {
                                            viewModel.goToPrev(); true
                                        }

                                        Key.D -> {
                                            viewModel.goToNext(); true
                                        }

                                        else -> false
                                    }
                                } else false
                            },
                        selectedModule = selectedModule,
                        timeViewState = timeViewState,
                        examInfosViewState = recordInfosViewState,
                        generatingPdf = ecgReportPdfState == EcgReportPdfState.Generating,
                        isSaving = isSaving,
                        hasElectrodeInversionCorrection = hasElectrodeInversionCorrections,
                        samplingFrequency = minSamplingFrequency,
                        onOpenRecordInfoRequest = { openRecordInfosDialog = true },
                        onModuleChanged = viewModel::setSelectedModule,
                        onPdfRequest = {
                            when {
                                // A request made while a PDF is still generating is ignored.
                                exportPdfState is EcgReportPdfState.Generating -> {}
                                // If some report pages are not yet generated, the request does not
                                // export and emits a notification instead.
                                !allPdfPagesIsGenerated -> viewModel.emitNotification(
                                    EcgAnalysisViewModelNotifications.PdfGenerationFailedPagesNotReady
                                )

                                else -> perPlatformExportPdf(
                                    inpulseSettings = settings,
                                    pickerScope = coroutineScope,
                                    recordString = recordString,
                                    refCode = recordInfosViewState.refCode,
                                    patientName = recordInfosViewState.patientInfos.name,
                                    recordStart = recordInfosViewState.recordDate,
                                    onOpenFilePicker = { },
                                    onCloseFilePicker = { },
                                    onExportPdf = viewModel::generateReportPdf,
                                )
                            }
                        },
                        onSaveRequest = viewModel::saveAnalysis,
                        onFinishRequest = { showCloseConfirmation = true },
                        onOpenElectrodeInversionCorrectionRequest = { openElectrodeInversionModal = true },
                        onOpenFilterConfigurationRequest = filtersSettingsDialogController::open,
                        onOpenSpeciesParamsRequest = { openSpeciesParamsSheet = true },
                        onToggleDarkThemeRequest = viewModel::toggleAnalysisThemeMode,
                        content = {
                            LaunchedEffect("bindKeyEvent") {
                                // Requests focus when the module content enters the composition,
                                // so the A and D hotkeys work without a click first.
                                focusRequester.requestFocus()
                            }

                            AnimatedContent(selectedModule) { targetState ->
                                when (targetState) {
                                    EcgAnalysisModules.MINI_HOLTER -> {
                                        EcgAnalysisMiniHolterScreen(analysisId).Content()
                                    }

                                    EcgAnalysisModules.PARALLEL -> {
                                        EcgAnalysisParallelScreen(analysisId).Content()
                                    }

                                    EcgAnalysisModules.MORPHOLOGY -> {
                                        EcgAnalysisMorphologyScreen(analysisId).Content()
                                    }

                                    EcgAnalysisModules.HRV -> {
                                        EcgAnalysisHrvScreen(analysisId).Content()
                                    }

                                    EcgAnalysisModules.REPORT -> {
                                        EcgAnalysisReportConclusionScreen(analysisId).Content()
                                    }

                                    EcgAnalysisModules.PDF -> {
                                        EcgAnalysisReportChartsScreen(analysisId).Content()
                                    }
                                }
                            }
                        },
                    )

                    // Overlays driven by the analysis state and the morphology state. How each
                    // state renders is decided by the content lambdas in
                    // EcgAnalysisScreenContents.
                    AnimatedContent(
                        analysisState,
                        content = EcgAnalysisScreenContents.analysisStateOverlay,
                    )

                    AnimatedContent(
                        morphologyAnalysisState,
                        content = EcgAnalysisScreenContents.morphologyStateOverlay,
                    )
                }
            }

            if (openRecordInfosDialog) {
                AnalysisPatientInfoDialogView(
                    recordInfosViewState = recordInfosViewState,
                    onDismissRequest = { openRecordInfosDialog = false },
                )
            }

            // This dialog's visibility comes from the view model rather than local state. OK
            // retries saveAnalysis, and dismissing goes through dismissSaveFailedDialog.
            if (showSaveFailedDialog) {
                ConfirmDialog(
                    title = stringResource(Res.string.analysis_save_failed_title),
                    onDismissRequest = viewModel::dismissSaveFailedDialog,
                    confirmButton = {
                        Button(onClick = viewModel::saveAnalysis) {
                            Text("OK")
                        }
                    },
                    discardChangesButton = {},
                    supportContent = {
                        Text(stringResource(Res.string.analysis_save_failed_message))
                    },
                )
            }

            if (showSavedLocallyOnlyDialog) {
                // Both dismissal and OK clear the two flags, so a later save does not reopen this
                // dialog or close the windows. Only OK closes the analysis windows.
                ConfirmDialog(
                    title = stringResource(Res.string.analysis_saved_locally_only_title),
                    onDismissRequest = {
                        showSavedLocallyOnlyDialog = false
                        shouldCloseAfterSaved = false
                    },
                    confirmButton = {
                        Button(
                            onClick = {
                                showSavedLocallyOnlyDialog = false
                                shouldCloseAfterSaved = false
                                closeAnalysisWindows()
                            }
                        ) {
                            Text("OK")
                        }
                    },
                    discardChangesButton = {},
                    supportContent = {
                        Text(stringResource(Res.string.analysis_saved_locally_only_message))
                    },
                )
            }

            if (openElectrodeInversionModal) {
                // Add and remove requests go straight to the view model. The dialog shows the list
                // from its electrodeInversionCorrections flow.
                EcgAnalysisElectrodeInversionCorrectionDialogView(
                    corrections = electrodeInversionCorrections,
                    onAddCorrectionRequest = viewModel::addLeadInversionCorrection,
                    onRemoveCorrectionRequest = viewModel::removeLeadInversionCorrection,
                    onDismissRequest = { openElectrodeInversionModal = false },
                )
            }

            if (showCloseConfirmation) {
                // Discard closes the windows without saving.
                FinishAndCloseAnalysisDialog(
                    onDismissRequest = { showCloseConfirmation = false },
                    onDiscardChangesRequest = ::closeAnalysisWindows,
                    onSaveAndFinishAnalysisRequest = {
                        // Save first; the windows close once the save succeeds
                        shouldCloseAfterSaved = true
                        viewModel.saveAnalysis()
                        showCloseConfirmation = false
                    },
                )
            }

            val displayOrientation = rememberScreenOrientation()

            // Sets the filters dialog height. It is full height on Android in landscape and 70%
            // otherwise.
            val maxHeightAfterClose =
                if (NativePlatform.current == KotlinPlatform.Android &&
                    displayOrientation.value == ScreenOrientation.LANDSCAPE) {
                    1.0f
                } else {
                    0.7f
                }

            // A compact width fills the screen. Wider classes use a 600dp width with the height
            // above, for example full height by 600dp on an Android tablet in landscape.
            val modifier = when (windowSizeClass.widthSizeClass) {
                WindowWidthSizeClass.Compact -> Modifier.fillMaxSize()
                else -> Modifier.fillMaxHeight(maxHeightAfterClose).width(600.dp)
            }

            // The dialog opens and closes through its controller, which AnalysisView's filter
            // request opens. usePlatformDefaultWidth is false so the modifier's 600dp width can
            // take effect.
            ScreenDialogWithController(
                controller = filtersSettingsDialogController,
                screen = EcgAnalysisFiltersSettingsScreen(filterPreset, analysisId),
                modifier = modifier,
                dialogProperties = DialogProperties(
                    usePlatformDefaultWidth = false
                )
            )

            if (openSpeciesParamsSheet) {
                // The preset flow is collected only while the sheet is open. Applying a preset
                // stores it in the view model and closes the sheet.
                val currentSpeciesParamsPreset by viewModel.speciesParamsPreset.collectAsState()
                SpeciesParamsPresetDialog(
                    current = currentSpeciesParamsPreset,
                    onApply = {
                        viewModel.useSpeciesParamsPreset(it)
                        openSpeciesParamsSheet = false
                    },
                    onDismissRequest = { openSpeciesParamsSheet = false }
                )
            }
        }

        // Release the window and the analysis when the screen leaves the composition
        DisposableEffect(Unit) {
            // DisposableEffect(Unit) registers this once per entry, so both steps run once when
            // the screen leaves the composition.
            onDispose {
                windowController?.unlockOrientation()
                serviceManager.finishAnalysis(analysisId)
            }
        }
    }
}
