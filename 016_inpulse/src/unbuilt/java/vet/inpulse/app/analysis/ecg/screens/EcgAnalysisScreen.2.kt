/*
 * Shows one ECG analysis in its own window by binding a view model built for the analysis id to an
 * AnalysisView shell, which hosts one module screen at a time and sends keyboard shortcuts and
 * toolbar actions back to the view model. Closing the window, the exit dialog and save requests
 * from a shared event bus all lead to the view model's save. Only a save started from the exit
 * dialog sets afterSaveNavigation, so that the onSaved collector then closes the phrase bank
 * windows and this window and raises the root window. The patient info, electrode inversion and
 * species preset dialogs are driven by saveable boolean flags, and the filters dialog by a dialog
 * controller. When the content leaves composition, the service manager is reset for this screen.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.analysis_text
import zalnenex.app.generated.resources.ecg_record
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.analysis.AnalysisView
import vet.inpulse.app.analysis.ecg.screens.components.SpeciesParamsPresetDialog
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager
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
import vet.inpulse.app.shared.analysis.ecg.data.SpeciesParamsPreset
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.ScreenOrientation
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.app.shared.utils.rememberScreenOrientation
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.app.shared.window.LockedOrientation
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.theme.AppTheme
import vet.inpulse.app.util.ScreenDialogWithController
import vet.inpulse.app.util.perPlatformExportPdf
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * A Voyager screen whose analysisId is given to the view model, to every module screen and to the
 * filters settings screen, and is matched against save events from the event bus.
 */
class EcgAnalysisScreen(val analysisId: Uuid) : Screen {

    @Composable
    override fun Content() {
        val ecgAnalysisServiceManager = koinInject<EcgAnalysisServiceManager>()
        // The analysis id reaches the view model's Koin definition as a parameter.
        val viewModel = koinInject<EcgAnalysisViewModel>() { parametersOf(analysisId) }
        val settings = koinInject<InpulseSettings>()
        val coroutineScope = rememberCoroutineScope()
        val eventBus = koinInject<EcgAnalysisEventBus>()
        val windowController = LocalWindowController.current
        val windowManager = LocalWindowManager.current
        // currentOrThrow throws if no window size class has been provided to this composition.
        val windowSizeClass = LocalWindowSizeClass.currentOrThrow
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
        val electrodeCorrectionsState by viewModel.electrodeInversionCorrections.collectAsState()
        // Keyed on the corrections list, so the derived state is rebuilt when the list changes. An
        // empty list gives false and one or more corrections give true, which feeds
        // hasElectrodeInversionCorrection.
        val haveActiveElectrodeCorrection by remember(electrodeCorrectionsState) {
            derivedStateOf {
                electrodeCorrectionsState.isNotEmpty()
            }
        }

        // rememberSaveable keeps these flags across recreation such as rotation, so an open dialog
        // stays open afterwards.
        var isRecordInfosState by rememberSaveable { mutableStateOf(false) }
        var isElectrodeInversionCorrectionDialogOpen by rememberSaveable { mutableStateOf(false) }
        var showSpeciesParamsSheet by rememberSaveable { mutableStateOf(false) }
        val state by viewModel.ecgReportPdfState.collectAsState()
        val filtersSettingsDialogController = rememberDialogController()

        // These run on every recomposition: they set the title and lock the window to sensor
        // landscape.
        windowController?.updateTitle(stringResource(Res.string.analysis_text))
        windowController?.lockOrientation(LockedOrientation.SENSOR_LANDSCAPE)

        var isExitAlertDialogState by rememberSaveable { mutableStateOf(false) }
        // The handler is installed again on every recomposition. It only raises the exit dialog
        // flag, so the real close goes through closeAnalysisWindows.
        if (windowController != null) {
            // Closing the window asks for confirmation instead of closing right away
            val onExit: () -> Boolean = {
                isExitAlertDialogState = true
                false
            }
            windowController.setCloseHandler(onExit)
        }
        // This flag separates a save from the exit dialog from an ordinary save. Nothing shown
        // sets it back to false.
        var afterSaveNavigation by rememberSaveable { mutableStateOf(false) }
        val focusRequester = remember { FocusRequester() }
        val systemIsDarkTheme = isSystemInDarkTheme()
        // The mapping depends on both keys. For example, SYSTEM with a dark system theme gives
        // true, while LIGHT gives false whatever the system uses.
        val darkMode by remember(analysisThemeMode, systemIsDarkTheme) {
            derivedStateOf {
                when (analysisThemeMode) {
                    ThemeMode.LIGHT -> false
                    ThemeMode.DARK -> true
                    ThemeMode.SYSTEM -> systemIsDarkTheme
                }
            }
        }

        // The string is resolved here in composition because the onExportPdf lambda runs outside
        // it.
        val recordString = stringResource(Res.string.ecg_record)
        // With a constant key this runs once each time the screen enters composition.
        LaunchedEffect("maximizeOrFullscreen") {
            windowController?.maximizeOrFullscreen()
        }
        // Only events that carry this analysisId trigger a save, so other analyses listening on
        // the same bus ignore them. The collector is tied to the effect scope and restarts if the
        // id changes.
        LaunchedEffect(analysisId) {
            eventBus.apply {
                onSaveAnalysis.onEach {
                    if (it == analysisId) viewModel.saveAnalysis()
                }
                    .launchIn(this@LaunchedEffect)
            }
        }

        // Closes the phrase bank windows and this window, then brings the root window to front
        fun closeAnalysisWindows() {
            // The window list is read once, so the search for the root window runs on the list as
            // it was before anything closed.
            val windows = windowManager.windows.value
            windows.filter { it.screen is PhraseBankTextFieldScreen }
                .forEach {
                    windowManager.closeWindowId(it.id)
                }
            // If there is no window controller, only the phrase bank windows are closed and the
            // root window is still brought to front.
            windowController?.close()
            windows.find { it.screen is RootScreen }?.also {
                windowManager.bringToFront(it.id)
            }
        }

        // afterSaveNavigation is read when each save is reported. A save from the toolbar
        // therefore leaves the window open, while one from the exit dialog closes it.
        LaunchedEffect(viewModel) {
            viewModel.onSaved.collect {
                if (afterSaveNavigation) {
                    closeAnalysisWindows()
                }
            }
        }
        AppTheme(darkTheme = darkMode) {
            ScreenScaffold(modifier = Modifier.fillMaxSize()) { paddingValues ->
                val snackbarSender = LocalSnackbarSender.current
                // Every view model notification is forwarded to the snackbar sender for as long as
                // this effect lives.
                LaunchedEffect(viewModel) {
                    viewModel.notifications.onEach {
                        snackbarSender.send(it)
                    }
                        .launchIn(this)
                }
                // Only the scaffold's bottom padding is applied, so the content reaches the top
                // edge.
                Box(
                    modifier = Modifier.fillMaxSize()
                        .padding(bottom = paddingValues.calculateBottomPadding())
                ) {
                    // Only KeyDown events are handled. A mapped key returns true and consumes the
                    // event, while any other key, and every key up, returns false and passes on.
                    // The focus request further down lets these shortcuts work without a click
                    // first.
                    AnalysisView(
                        modifier = Modifier.fillMaxSize()
                            .focusRequester(focusRequester)
                            .onKeyEvent { keyEvent ->
                                if (keyEvent.type == KeyEventType.KeyDown) {
                                    when (keyEvent.key) {
                                        Key.DirectionRight -> viewModel.clearPointsSelected()
                                        Key.S -> viewModel.addSelectedQrsDetections()
                                        Key.D -> viewModel.deleteSelectedQrs()
                                        Key.Escape -> viewModel.regionPartialReset()
                                        else -> {
                                            return@onKeyEvent false
                                        }
                                    }
                                    true
                                } else false
                            },
                        selectedModule = selectedModule,
                        timeViewState = timeViewState,
                        recordInfosViewState = recordInfosViewState,
                        isGeneratingEcgReport = ecgReportPdfState == EcgReportPdfState.Generating,
                        hasElectrodeInversionCorrection = haveActiveElectrodeCorrection,
                        minSamplingFrequency = minSamplingFrequency,
                        onRecordInfosChange = {
                            isRecordInfosState = true
                        },
                        onSelectModule = viewModel::selectModule,
                        onExportPdf = exportPdf@{
                            // Clicks that arrive while a report is generating are ignored.
                            if (state is EcgReportPdfState.Generating) return@exportPdf
                            // If some PDF pages are not ready yet, the user gets a notification
                            // and no export starts.
                            if (!allPdfPagesIsGenerated) {
                                viewModel.emitNotification(EcgAnalysisViewModelNotifications.PdfGenerationFailedPagesNotReady)
                                return@exportPdf
                            }
                            // The export gets the record label, reference code, patient name and
                            // record date for the file, plus the view model's emitNotification as
                            // its notification callback.
                            perPlatformExportPdf(
                                settings,
                                coroutineScope,
                                recordString,
                                recordInfosViewState.refCode,
                                recordInfosViewState.patientInfos.name,
                                recordInfosViewState.recordDate,
                                {},
                                {},
                                viewModel::emitNotification
                            )
                        },
                        onSaveAnalysis = { viewModel.saveAnalysis() },
                        onCloseAnalysis = { isExitAlertDialogState = true },
                        onElectrodeCorrectionWidgetClick = {
                            isElectrodeInversionCorrectionDialogOpen = true
                        },
                        onFiltersSettings = filtersSettingsDialogController::open,
                        onSpeciesParamsClick = {
                            showSpeciesParamsSheet = true
                        },
                        onClearAnalysis = viewModel::clearAnalysis
                    ) {
                        // Focus is requested once, so key events reach the AnalysisView modifier
                        // above.
                        LaunchedEffect("bindKeyEvent") {
                            focusRequester.requestFocus()
                        }
                        // Each switch builds a new screen object for the chosen module, with the
                        // same analysisId, and calls its Content directly.
                        AnimatedContent(selectedModule) { mod ->
                            when (mod) {
                                EcgAnalysisModules.MINI_HOLTER -> EcgAnalysisMiniHolterScreen(analysisId).Content()
                                EcgAnalysisModules.PARALLEL -> EcgAnalysisParallelScreen(analysisId).Content()
                                EcgAnalysisModules.MORPHOLOGY -> EcgAnalysisMorphologyScreen(analysisId).Content()
                                EcgAnalysisModules.HRV -> EcgAnalysisHrvScreen(analysisId).Content()
                                EcgAnalysisModules.REPORT -> EcgAnalysisReportConclusionScreen(analysisId).Content()
                                EcgAnalysisModules.PDF -> EcgAnalysisReportChartsScreen(analysisId).Content()
                            }
                        }
                    }
                    AnimatedContent(analysisState) { state ->
                    }
                    AnimatedContent(morphologyAnalysisState) { state ->
                    }
                }
            }
            // The dialog's dismiss callback clears the flag, which removes the dialog.
            if (isRecordInfosState) {
                AnalysisPatientInfoDialogView(
                    recordInfosViewState = recordInfosViewState,
                ) {
                    isRecordInfosState = false
                }
            }
            // onAdd and onRemove change the view model's list, which comes back through
            // electrodeCorrectionsState and updates both this dialog and the widget flag.
            if (isElectrodeInversionCorrectionDialogOpen) {
                EcgAnalysisElectrodeInversionCorrectionDialogView(
                    electrodeCorrectionsState,
                    onAdd = viewModel::addElectrodeInversionCorrection,
                    onRemove = viewModel::removeElectrodeInversionCorrection
                ) {
                    isElectrodeInversionCorrectionDialogOpen = false
                }
            }
            // There are three exits. Dismiss hides the dialog, exit without saving closes the
            // windows at once, and go save sets the navigation flag, saves and hides the dialog.
            // The window closes only once onSaved emits.
            if (isExitAlertDialogState) {
                FinishAndCloseAnalysisDialog(
                    onDismiss = {
                        isExitAlertDialogState = false
                    },
                    onExitWithoutSaving = ::closeAnalysisWindows,
                    onGoSave = {
                        afterSaveNavigation = true
                        viewModel.saveAnalysis()
                        isExitAlertDialogState = false
                    }
                )
            }
            // The filters dialog size depends on width class and platform. A Compact width fills
            // the screen. Otherwise the dialog is 600dp wide at 70% height, or at full height on
            // Android in landscape.
            val orientation = rememberScreenOrientation()
            val landscapeMobile = NativePlatform.current == KotlinPlatform.Android &&
                orientation.value == ScreenOrientation.LANDSCAPE
            val openerLandscape = landscapeMobile
            val ratio = if (openerLandscape) 1.0f else .7f
            val animatedModifier = if (windowSizeClass.widthSizeClass == WindowWidthSizeClass.Compact) {
                Modifier.fillMaxSize()
            }
            else {
                Modifier.fillMaxHeight(ratio)
                    .width(600.dp)
            }
            // The screen gets the current filter preset and the analysis id. Turning off
            // usePlatformDefaultWidth lets the modifier's width apply.
            ScreenDialogWithController(
                controller = filtersSettingsDialogController,
                screen = EcgAnalysisFiltersSettingsScreen(filterPreset, analysisId),
                dialogScreenModifier = animatedModifier,
                properties = DialogProperties(
                    usePlatformDefaultWidth = false
                )
            )
            if (showSpeciesParamsSheet) {
                // The preset is collected only while the dialog is shown. The apply lambda's
                // parameter shadows it, so the preset the user picks is the one passed on, and the
                // dialog then closes.
                val preset by viewModel.speciesParamsPreset.collectAsState()
                val apply = { preset: SpeciesParamsPreset ->
                    viewModel.useSpeciesParamsPreset(preset)
                    showSpeciesParamsSheet = false
                }
                SpeciesParamsPresetDialog(preset, apply, { showSpeciesParamsSheet = false})
            }
        }
        // The Unit key means the effect is set up once. Its onDispose resets the service manager
        // with this screen instance when Content leaves composition.
        DisposableEffect(Unit) {
            onDispose {
                ecgAnalysisServiceManager.reset(this@EcgAnalysisScreen)
            }
        }
    }
}
