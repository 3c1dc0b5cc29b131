/*
 * Shows one ECG analysis, chosen by a UUID, as a Voyager screen. Content takes a service manager,
 * a view model built with analysisId, settings and an event bus from Koin, and collects the view
 * model's flows as Compose state. It passes that state and its own dialog flags to
 * ecgAnalysisContent inside AppTheme. Side effects set up the window, subscribe to analysis
 * events, handle closing after a save, and call ecgAnalysisOnDispose when the screen leaves
 * composition. closeAnalysisWindows shuts the phrase-bank windows and this window, then brings the
 * root window forward.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.focus.FocusRequester

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.analysis_text
import zalnenex.app.generated.resources.ecg_record

import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import org.koin.core.parameter.parametersOf

import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel
import vet.inpulse.app.localWindowController
import vet.inpulse.app.localWindowSizeClass
import vet.inpulse.app.root.screens.RootScreen
import vet.inpulse.app.shared.analysis.EcgAnalysisEventBus
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.window.LockedOrientation
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.shared.window.localWindowManager
import vet.inpulse.app.shared.window.rememberDialogController
import vet.inpulse.app.theme.AppTheme

class EcgAnalysisScreen(val analysisId: Uuid) : Screen {
    @Composable
    override fun Content() {

        val serviceManager = koinInject<EcgAnalysisServiceManager>()

        // analysisId is passed as a Koin parameter, so the view model that is resolved is tied to
        // this analysis.
        val viewModel = koinInject<EcgAnalysisViewModel> { parametersOf(analysisId) }

        val settings = koinInject<InpulseSettings>()

        val scope = rememberCoroutineScope()

        val analysisEventBus = koinInject<EcgAnalysisEventBus>()

        val windowController = localWindowController.current
        val windowManager = localWindowManager.current
        val windowClass = localWindowSizeClass.currentOrThrow

        val recordInfosViewState = viewModel.recordInfosViewState.collectAsState()

        val analysisState = viewModel.state.collectAsState()
        val ecgReportPdfState = viewModel.ecgReportPdfState.collectAsState()
        val morphologyAnalysisState = viewModel.morphologyAnalysisState.collectAsState()

        val selectedModule = viewModel.selectedModule.collectAsState()
        val timeViewState = viewModel.timeViewState.collectAsState()

        val minSamplingFrequency = viewModel.minSamplingFrequency.collectAsState()

        val analysisThemeMode = viewModel.analysisThemeMode.collectAsState()

        val filterPreset = viewModel.filterPreset.collectAsState()

        val allPdfPagesIsGenerated =
            viewModel.allPdfPagesIsGenerated.collectAsState()

        val electrodeInversionCorrection =
            viewModel.electrodeInversionCorrections
                .collectAsState()
        // Keyed on the current list, so a new list rebuilds the derived flag; an empty list gives
        // false and a list with one entry gives true.
        val hasElectrodeInversionCorrection = remember(electrodeInversionCorrection.value) {
            derivedStateOf { electrodeInversionCorrection.value.isNotEmpty() }
        }

        // rememberSaveable keeps these dialog flags through state restoration, so an open dialog
        // stays open after, for example, a configuration change.
        val openRecordInfosDialog = rememberSaveable { mutableStateOf(false) }
        val openElectrodeInversionCorrectionsDialog =
            rememberSaveable { mutableStateOf(false) }

        val exportPdfState = viewModel.ecgReportPdfState.collectAsState()

        val filtersSettingsDialogController = rememberDialogController()

        // adjust window
        windowController?.updateTitle(stringResource(Res.string.analysis_text))
        // These calls sit outside any effect, so they run again on every recomposition; when there
        // is no window controller both are skipped.
        windowController?.lockOrientation(LockedOrientation.SENSOR_LANDSCAPE)

        val showCloseConfirmation = rememberSaveable { mutableStateOf(false) }
        windowController?.also {
            // Keyed on the state holder, so the same lambda is reused across recompositions. When
            // run it raises the confirmation flag and returns false.
            val closeHandler = remember(showCloseConfirmation) {
                {
                    showCloseConfirmation.value = true
                    false
                }
            }
            it.setCloseHandler(closeHandler)
        }

        val shouldCloseAfterSaved = rememberSaveable { mutableStateOf(false) }

        val focusRequester = remember { FocusRequester() }

        val systemIsDarkTheme = isSystemInDarkTheme()
        // Rebuilt when the theme mode or the system setting changes. For example, SYSTEM with a
        // dark system gives true, while LIGHT gives false whatever the system uses.
        val darkMode = remember(analysisThemeMode.value, systemIsDarkTheme) {
            derivedStateOf {
                when (analysisThemeMode.value) {
                    ThemeMode.LIGHT -> false

                    ThemeMode.DARK -> true

                    ThemeMode.SYSTEM -> systemIsDarkTheme
                }
            }
        }

        val recordString = stringResource(Res.string.ecg_record)

        // A constant key, so this runs once each time the screen enters composition and is not
        // restarted by recomposition.
        LaunchedEffect("maximizeOrFullscreen") {
            maximizeOrFullscreen(windowController)
        }

        // Restarts only if analysisId changes. Since analysisId is a val of this screen, it runs
        // once for each screen instance.
        LaunchedEffect(analysisId) {
            analysisEventSubscription(analysisEventBus, this@EcgAnalysisScreen, viewModel)
        }

        // The flag shouldCloseAfterSaved is shared with the content, so the content can set it and
        // this effect can read it.
        LaunchedEffect(viewModel) {
            closeAfterSaved(viewModel, shouldCloseAfterSaved, windowManager, windowController)
        }

        AppTheme(darkMode = darkMode.value) {
            ecgAnalysisContent(
                openRecordInfosDialog,
                viewModel,
                openElectrodeInversionCorrectionsDialog,
                showCloseConfirmation,
                windowManager,
                windowController,
                shouldCloseAfterSaved,
                windowClass,
                filtersSettingsDialogController,
                this,
                focusRequester,
                exportPdfState,
                allPdfPagesIsGenerated,
                settings,
                scope,
                recordString,
                recordInfosViewState,
                selectedModule,
                timeViewState,
                ecgReportPdfState,
                hasElectrodeInversionCorrection,
                minSamplingFrequency,
                analysisState,
                morphologyAnalysisState,
                electrodeInversionCorrection,
                filterPreset
            )
        }

        // Unit key: the effect is set up once, and its onDispose runs only when the screen leaves
        // composition.
        DisposableEffect(Unit) {
            onDispose {
                ecgAnalysisOnDispose(serviceManager, this@EcgAnalysisScreen)
            }
        }
    }

    /**
     * The order matters here: the phrase-bank windows close first, then this window, and then the
     * root window is raised.
     */
    private fun closeAnalysisWindows(
        windowManager: WindowManager,
        windowController: WindowController?
    ) {
        // This snapshot is taken before any window closes, so the later RootScreen lookup still
        // searches the original list.
        val windows = windowManager.windows.value
        windows
            .filter { it.screen is PhraseBankTextFieldScreen }
            .forEach { windowManager.closeWindowId(it.id) }
        windowController?.close()
        windows
            .firstOrNull { it.screen is RootScreen }
            ?.let { rootScreen ->
                windowManager.bringToFront(rootScreen.id)
            }
    }
}
