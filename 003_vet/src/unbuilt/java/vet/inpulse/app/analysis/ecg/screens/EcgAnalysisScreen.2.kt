/*
 * Shows one ECG analysis in its own window. It resolves the analysis view model, the service
 * manager, settings and an app-wide event bus through Koin, turns the view model's flows into
 * Compose state, and draws the shared analysis frame with the selected module's screen inside it.
 * Bus events for this analysis id change the module, leads or filter. The view model's save state
 * drives closing: the close request opens a confirmation dialog, and choosing save there sets a
 * flag that the later save emission reads to close the windows or hand over to a
 * comments-and-conclusion window.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.saveable.rememberSaveable

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.analysis_text
import zalnenex.app.generated.resources.ecg_record
import zalnenex.app.generated.resources.morphological_processing

import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.collectLatest

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.analysis.AnalysisView
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisState
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisState
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.analysis.ecg.views.AnalysisPatientInfoDialogView
import vet.inpulse.app.analysis.ecg.views.EcgAnalysisElectrodeInversionCorrectionDialogView
import vet.inpulse.app.analysis.shared.views.FinishAndCloseAnalysisDialog
import vet.inpulse.app.root.screens.RootScreen
import vet.inpulse.app.settings.screens.EcgAnalysisFiltersSettingsScreen
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.utils.AppNotification
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.shared.window.LockedOrientation
import vet.inpulse.app.shared.window.WindowRef
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.theme.AppTheme
import vet.inpulse.app.util.ScreenDialogWithController
import vet.inpulse.app.util.perPlatformExportPdf

/**
 * The analysisId is passed to the view model as a Koin parameter, compared against every event-bus
 * event, and given to each module screen and the filter settings screen.
 */
class EcgAnalysisScreen(val analysisId: Uuid) : Screen {
    @Composable
    override fun Content() {
        val ecgAnalysisServiceManager = koinInject<EcgAnalysisServiceManager>()
        // The id goes in through parametersOf, so the view model's Koin definition receives this
        // analysis id when it is resolved.
        val viewModel: EcgAnalysisViewModel =
            koinInject { parametersOf(analysisId) }

        val settings = koinInject<InpulseSettings>()
        val coroutineScope = rememberCoroutineScope()
        val analysisEventBus = koinInject<EcgAnalysisEventBus>()
        val windowController = LocalWindowController.current
        val windowManager = LocalWindowManager.current
        val windowSizeClass = LocalWindowSizeClass.currentOrThrow
        // Each collectAsState below reads the flow's current value and recomposes Content whenever
        // that flow emits a new one.
        val recordInfos by viewModel.recordInfosViewState.collectAsState()
        val state by viewModel.state.collectAsState()
        val reportPdfState by viewModel.ecgReportPdfState.collectAsState()
        val morphologyAnalysisState by viewModel.morphologyAnalysisState.collectAsState()
        val selectedModules by viewModel.selectedModule.collectAsState()
        val viewStates by viewModel.timeViewState.collectAsState()
        val minimalSamplingFrequency by viewModel.minSamplingFrequency.collectAsState()
        val themeMode by viewModel.analysisThemeMode.collectAsState()
        val filterPreset by viewModel.filterPreset.collectAsState()
        val isGeneratedAllPage by viewModel.allPdfPagesIsGenerated.collectAsState()
        val electrodeInversionCorrection by viewModel.electrodeInversionCorrections.collectAsState()
        // Keyed on the corrections list, so a new list rebuilds the derived value. It is true as
        // soon as one correction is selected, and it only feeds the frame's
        // hasElectrodeInversionCorrection flag.
        val isElectrodeCorrected by remember(electrodeInversionCorrection) {
            derivedStateOf { electrodeInversionCorrection.isNotEmpty() }
        }
        // The dialog flags use rememberSaveable, so they survive activity or configuration
        // recreation. pdfFileLoading uses plain remember and starts again as false.
        var recordInfoDialogState by rememberSaveable { mutableStateOf(false) }
        var electrodeInversionCorrectionDialogState by rememberSaveable { mutableStateOf(false) }
        // Blocks a second export while one is running. It is set just before perPlatformExportPdf
        // starts and cleared only by the completion lambda handed to that call.
        var pdfFileLoading by remember { mutableStateOf(false) }
        val filterSettingsDialogController = rememberDialogController()
        // These calls sit directly in the composable body rather than in an effect, so they run
        // again on every recomposition of Content. They do nothing when there is no window
        // controller.
        windowController?.updateTitle(stringResource(Res.string.analysis_text))
        windowController?.lockOrientation(LockedOrientation.SENSOR_LANDSCAPE)

        var showCloseDialog by rememberSaveable { mutableStateOf(false) }

        // Closing the window from outside does not close it here. The handler only raises the
        // confirmation dialog, and the window is closed later by closeAnalysisWindows or by the
        // save-state collector.
        windowController?.setCloseHandler {
            showCloseDialog = true
            false
        }
        // Set only by the close dialog's save action. It lets the save-state collector tell a save
        // made to close the analysis from a plain save made from the analysis frame.
        var closeAfterSave by rememberSaveable { mutableStateOf(false) }
        val focusRequester = remember { FocusRequester() }

        val inSystemIsDark = isSystemInDarkTheme()
        // Resolves the analysis theme from the view model's mode. For example, SYSTEM with the
        // system in dark mode gives true, while LIGHT gives false whatever the system says. Both
        // inputs are remember keys, so a change to either rebuilds the value.
        val analysisIsDark by remember(themeMode, inSystemIsDark) {
            derivedStateOf {
                when (themeMode) {
                    ThemeMode.LIGHT -> false
                    ThemeMode.DARK -> true
                    ThemeMode.SYSTEM -> inSystemIsDark
                }
            }
        }
        val recordString = stringResource(Res.string.ecg_record)

        // Closes the comments windows of the analysis and this window, then brings the root window to front
        fun closeAnalysisWindows() {
            // The window list is read once as a snapshot. Windows closed in the loop stay in this
            // list, and the root screen's window is searched for in the same snapshot.
            val windows = windowManager.windows.value
            windows.filter { it.screen is CommentsAndConclusionScreen }
                .forEach { windowManager.closeWindowId(it.id) }
            windowController?.close()
            windows.firstOrNull { it.screen is RootScreen }?.let {
                windowManager.bringToFront(it.id)
            }
        }

        // The constant key means the maximize request runs once when the screen enters
        // composition, not on each recomposition.
        LaunchedEffect("maximizeOrFullscreen") {
            windowController?.maximizeOrFullscreen()
        }

        // The bus carries pairs of an analysis id and an event. Events for other analyses are
        // skipped, and AddAnnotation is received but does nothing in this screen. Collection lasts
        // until the id changes or the screen leaves composition.
        LaunchedEffect(analysisId) {
            analysisEventBus.analysisEvents.collect {
                if (it.first == analysisId) {
                    when (val event = it.second) {
                        is EcgAnalysisEventBus.EcgAnalysisEvent.ModuleEvent -> {
                            viewModel.changeModule(event.module)
                        }

                        is EcgAnalysisEventBus.EcgAnalysisEvent.Leads -> {
                            viewModel.changeLeads(event.leads)
                        }

                        is EcgAnalysisEventBus.EcgAnalysisEvent.AddAnnotation -> {
                        }

                        is EcgAnalysisEventBus.EcgAnalysisEvent.ChangeFilter -> {
                            viewModel.changeFilter(event.filterSettings)
                        }
                    }
                }
            }
        }
        // collectLatest reacts to each save outcome. Saved closes the comments windows and this
        // window only after a save started from the close dialog. NeedFinishAnnotation, again only
        // in that case, first opens a maximized comments-and-conclusion window for the emitted
        // analysis id and then closes this window.
        LaunchedEffect(viewModel) {
            viewModel.savedState.collectLatest {
                when (it) {
                    EcgAnalysisViewState.SaveState.Saved -> {
                        if (closeAfterSave) {
                            closeAnalysisWindows()
                        }
                    }

                    is EcgAnalysisViewState.SaveState.NeedFinishAnnotation -> {
                        if (closeAfterSave) {
                            val screen = CommentsAndConclusionScreen(
                                analysisId = it.analysisId
                            )
                            // finishAnalysis is not called here directly. It is handed to the new
                            // window as its beforeOpenTasks, and the window has no parent window
                            // id.
                            windowManager.openWindow(
                                EcgAnalysisWindowControllerModule(
                                    screen = screen,
                                    initialState = WindowRef.InitialState.Maximized(),
                                    title = screen.publicWindowTitle(),
                                    beforeOpenTasks = {
                                        viewModel.finishAnalysis()
                                    },
                                    parentWindowId = null,
                                )
                            )
                            // Only this window is closed on this path. closeAnalysisWindows is not
                            // used, so the comments windows are not closed and the root window is
                            // not brought to front.
                            windowController?.close()
                        }
                    }
                }
            }
        }

        // Everything below, including the dialogs after the scaffold, is drawn with the analysis
        // theme resolved above rather than the app-wide one.
        AppTheme(isDark = analysisIsDark) {
            ScreenScaffold(
                modifier = Modifier.fillMaxSize(),
            ) {
                val snackbarSender = LocalSnackbarSender.current
                // The snackbar sender is read inside the scaffold content. Only ShowSnackbar
                // notifications become snackbars here, copying their message, label and duration.
                // Every other notification type is ignored by this collector.
                LaunchedEffect(viewModel) {
                    viewModel.notificationQueue.collectLatest {
                        when (it) {
                            is EcgAnalysisViewModelNotifications.ShowSnackbar -> {
                                snackbarSender.send(
                                    AppNotification.Snackbar(
                                        snackbarMessageState = it.message,
                                        snackbarLabel = it.label,
                                        snackbarHideDurationSeconds = it.durationSeconds,
                                    )
                                )
                            }

                            else -> {}
                        }
                    }
                }
                // Only the bottom value of the scaffold's padding is applied. Top and side padding
                // are not applied, so content starts at the top-left corner.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(bottom = it.calculateBottomPadding()),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The frame takes keyboard input through viewModel.handleKeyEvent, and the
                    // focusRequester attached here is the one focused from the content lambda
                    // below. It receives the module, view states and record infos, and passes each
                    // user action back as a callback.
                    AnalysisView(
                        modifier = Modifier
                            .fillMaxSize()
                            .focusRequester(focusRequester)
                            .onKeyEvent(viewModel::handleKeyEvent),
                        modules = selectedModules,
                        state = viewStates,
                        recordInfosViewState = recordInfos,
                        isReportGenerating = reportPdfState == EcgReportPdfState.Generating,
                        hasElectrodeInversionCorrection = isElectrodeCorrected,
                        minSamplingFrequency = minimalSamplingFrequency,
                        onOpenRecordInfos = {
                            recordInfoDialogState = true
                        },
                        onModuleChanged = viewModel::changeModule,
                        onExport = {
                            if (!pdfFileLoading) {
                                // When not all PDF pages are generated yet, export only emits
                                // PdfGenerationFailedPagesNotReady and leaves the loading flag
                                // untouched. Otherwise it marks loading and starts the platform
                                // export with the settings, this coroutine scope, the record
                                // label, the patient name and the current UTC time. View-model
                                // notifications are passed through as the last argument.
                                if (!isGeneratedAllPage) {
                                    viewModel.emitNotification(EcgAnalysisViewModelNotifications.PdfGenerationFailedPagesNotReady)
                                } else {
                                    pdfFileLoading = true
                                    perPlatformExportPdf(
                                        settings,
                                        coroutineScope,
                                        recordString,
                                        null,
                                        recordInfos.patientInfos.name,
                                        nowUtc(),
                                        {},
                                        { pdfFileLoading = false },
                                        viewModel::emitNotification,
                                    )
                                }
                            }
                        },
                        onSave = viewModel::saveAnalysis,
                        onShowClose = {
                            showCloseDialog = true
                        },
                        onOpenElectrodeInversion = {
                            electrodeInversionCorrectionDialogState = true
                        },
                        onOpenFilters = filterSettingsDialogController::show,
                        onFinish = viewModel::finishAnalysis,
                    ) {
                        // Takes the focus so the key events reach the analysis view
                        LaunchedEffect("bindKeyEvent") {
                            focusRequester.requestFocus()
                        }
                        // Switches between module screens with an animation whenever the selected
                        // module changes. Each branch builds a new screen object for this
                        // analysisId and calls its Content directly, inside this window's
                        // composition.
                        AnimatedContent(
                            targetState = selectedModules,
                        ) { selectedContent ->
                            when (selectedContent) {
                                EcgAnalysisModules.MINI_HOLTER -> EcgAnalysisMiniHolterScreen(analysisId).Content()
                                EcgAnalysisModules.PARALLEL -> EcgAnalysisParallelScreen(analysisId).Content()
                                EcgAnalysisModules.MORPHOLOGY -> EcgAnalysisMorphologyScreen(analysisId).Content()
                                EcgAnalysisModules.HRV -> EcgAnalysisHrvScreen(analysisId).Content()
                                EcgAnalysisModules.REPORT -> EcgAnalysisReportConclusionScreen(analysisId).Content()
                                EcgAnalysisModules.PDF -> EcgAnalysisReportChartsScreen(analysisId).Content()
                            }
                        }
                    }
                    // While the view model reports Saving, a dialog that ignores back presses and
                    // outside clicks shows a progress indicator and blocks interaction. Every
                    // other state draws nothing.
                    AnimatedContent(
                        targetState = state,
                    ) {
                        when (it) {
                            EcgAnalysisState.Saving -> {
                                Dialog(
                                    onDismissRequest = {},
                                    properties = DialogProperties(
                                        dismissOnBackPress = false,
                                        dismissOnClickOutside = false,
                                    ),
                                ) {
                                    Box(
                                        Modifier
                                            .clip(RoundedCornerShape(14.dp))
                                            .background(AppTheme.colors.drawing)
                                            .padding(10.dp)
                                    ) {
                                        CircularProgressIndicator(
                                            modifier = Modifier
                                                .size(90.dp),
                                            color = AppTheme.colors.drawing,
                                            trackColor = AppTheme.colors.purple,
                                            strokeWidth = 10.dp,
                                        )
                                    }
                                }
                            }

                            else -> {}
                        }
                    }
                    // While morphology analysis is Processing, a dialog that cannot be dismissed
                    // shows the processing text. Error and None both draw nothing here.
                    AnimatedContent(
                        targetState = morphologyAnalysisState,
                    ) {
                        when (it) {
                            EcgMorphologyAnalysisState.Error -> {}
                            EcgMorphologyAnalysisState.None -> {}
                            EcgMorphologyAnalysisState.Processing -> {
                                Dialog(
                                    onDismissRequest = {},
                                    properties = DialogProperties(
                                        dismissOnBackPress = false,
                                        dismissOnClickOutside = false,
                                    ),
                                ) {
                                    Box(
                                        Modifier
                                            .clip(RoundedCornerShape(14.dp))
                                            .background(AppTheme.colors.drawing)
                                            .padding(10.dp)
                                    ) {
                                        Text(stringResource(Res.string.morphological_processing))
                                    }
                                }
                            }
                        }
                    }

                }
            }
            // The dialogs below are placed outside the scaffold but inside AppTheme. Each is shown
            // only while its flag is true and clears that flag through its hide callback.
            if (recordInfoDialogState) {
                AnalysisPatientInfoDialogView(state = recordInfos) {
                    recordInfoDialogState = false
                }
            }
            // Shows the current corrections and sends selection and clearing straight to the view
            // model. Hiding the dialog only clears the local flag.
            if (electrodeInversionCorrectionDialogState) {
                EcgAnalysisElectrodeInversionCorrectionDialogView(
                    selected = electrodeInversionCorrection,
                    onSelect = viewModel::selectElectrodeInversionCorrection,
                    onClear = viewModel::clearElectrodeInversionCorrection,
                    onHide = {
                        electrodeInversionCorrectionDialogState = false
                    }
                )
            }
            // The close dialog offers three paths: hide it, close at once without saving through
            // closeAnalysisWindows, or set closeAfterSave and start a save. In the last case the
            // save-state collector finishes the closing.
            if (showCloseDialog) {
                FinishAndCloseAnalysisDialog(
                    onHide = { showCloseDialog = false },
                    onClose = ::closeAnalysisWindows,
                    onSave = {
                        closeAfterSave = true
                        viewModel.saveAnalysis()
                        showCloseDialog = false
                    },
                )
            }
            // On a compact window width the filter settings dialog fills the screen. Otherwise it
            // takes 70% of the height and is 600dp wide. usePlatformDefaultWidth is false so that
            // this custom width is not replaced by the platform's default dialog width.
            ScreenDialogWithController(
                controller = filterSettingsDialogController,
                screen = EcgAnalysisFiltersSettingsScreen(
                    filters = filterPreset,
                    analysisId = analysisId,
                ),
                modifier = if (windowSizeClass.widthSizeClass == WindowWidthSizeClass.Compact) {
                    Modifier.fillMaxSize()
                } else {
                    Modifier
                        .fillMaxHeight(0.7f)
                        .width(600.dp)
                },
                properties = DialogProperties(usePlatformDefaultWidth = false),
            )
        }
        // Keyed on Unit, so onDispose runs once, when the screen leaves composition, and it passes
        // this screen instance to the service manager.
        DisposableEffect(Unit) {
            onDispose {
                ecgAnalysisServiceManager.onDisposeEcgAnalysisScreen(this@EcgAnalysisScreen)
            }
        }
    }
}
