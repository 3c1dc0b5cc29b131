/*
 * Renders the ECG analysis screen as a callable object: invoke draws the scaffold holding the
 * analysis content, then overlays up to three dialogs, each gated by a MutableState<Boolean> flag,
 * and finally hosts the filters settings dialog through a DialogController. The same flag objects
 * are shared with the scaffold content, which can raise them, while each dialog's dismiss callback
 * lowers its flag. Saving, discarding and electrode corrections go through the view model and
 * window manager. The filters dialog's size is chosen during composition from the width size
 * class, the platform and the screen orientation.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisState
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisState
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel
import vet.inpulse.app.analysis.ecg.views.AnalysisPatientInfoDialogView
import vet.inpulse.app.analysis.ecg.views.EcgAnalysisElectrodeInversionCorrectionDialogView
import vet.inpulse.app.analysis.shared.views.FinishAndCloseAnalysisDialog
import vet.inpulse.app.settings.screens.EcgAnalysisFiltersSettingsScreen
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFiltersPreset
import vet.inpulse.app.shared.analysis.ecg.data.ElectrodeInversionCorrectionType
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgTimeViewState
import vet.inpulse.app.shared.utils.ScreenOrientation
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.app.shared.utils.rememberScreenOrientation
import vet.inpulse.app.shared.window.DialogController
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.util.ScreenDialogWithController
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * Gathers every state holder and collaborator the screen uses, so the composable body can be
 * invoked with no arguments; values read through .value inside invoke make it recompose when they
 * change.
 */
internal class EcgAnalysisScreenContentLambda(
    private val openRecordInfosDialog: MutableState<Boolean>,
    private val viewModel: EcgAnalysisViewModel,
    private val openElectrodeInversionCorrectionsDialog: MutableState<Boolean>,
    private val showCloseConfirmation: MutableState<Boolean>,
    private val windowManager: WindowManager,
    private val windowController: WindowController,
    private val shouldCloseAfterSaved: MutableState<Boolean>,
    private val windowClass: WindowSizeClass,
    private val filtersSettingsDialogController: DialogController,
    private val screen: EcgAnalysisScreen,
    private val focusRequester: FocusRequester,
    private val exportPdfState: State<EcgReportPdfState>,
    private val allPdfPagesIsGenerated: State<Boolean>,
    private val settings: InpulseSettings,
    private val scope: CoroutineScope,
    private val recordString: String,
    private val recordInfosViewState: State<EcgRecordInfosViewState>,
    private val selectedModule: State<EcgAnalysisModules>,
    private val timeViewState: State<EcgTimeViewState>,
    private val ecgReportPdfState: State<EcgReportPdfState>,
    private val hasElectrodeInversionCorrection: State<Boolean>,
    private val minSamplingFrequency: State<Float>,
    private val analysisState: State<EcgAnalysisState>,
    private val morphologyAnalysisState: State<EcgMorphologyAnalysisState>,
    private val electrodeInversionCorrection: State<List<ElectrodeInversionCorrectionType>>,
    private val filterPreset: State<EcgAnalysisFiltersPreset>
) {
    @Composable
    operator fun invoke() {
        // drawerContent is null, so there is no navigation drawer; the flags and the filters
        // controller are passed in so controls inside the content can open the dialogs composed
        // below.
        ScreenScaffold(modifier = Modifier.fillMaxSize(), drawerContent = null, content = { paddingValues ->
            EcgAnalysisScaffoldContent(
                viewModel = viewModel,
                focusRequester = focusRequester,
                openRecordInfosDialog = openRecordInfosDialog,
                exportPdfState = exportPdfState,
                allPdfPagesIsGenerated = allPdfPagesIsGenerated,
                settings = settings,
                scope = scope,
                recordString = recordString,
                recordInfosViewState = recordInfosViewState,
                showCloseConfirmation = showCloseConfirmation,
                openElectrodeInversionCorrectionsDialog = openElectrodeInversionCorrectionsDialog,
                filtersSettingsDialogController = filtersSettingsDialogController,
                selectedModule = selectedModule,
                timeViewState = timeViewState,
                ecgReportPdfState = ecgReportPdfState,
                hasElectrodeInversionCorrection = hasElectrodeInversionCorrection,
                minSamplingFrequency = minSamplingFrequency,
                screen = screen,
                analysisState = analysisState,
                morphologyAnalysisState = morphologyAnalysisState,
            )
        })

        // Reading the flag here makes this composition track it; onDismiss sets it back to false,
        // so the dialog leaves composition on the next recomposition.
        if (openRecordInfosDialog.value) {
            AnalysisPatientInfoDialogView(
                state = recordInfosViewState.value,
                onDismiss = { openRecordInfosDialog.value = false },
            )
        }

        if (openElectrodeInversionCorrectionsDialog.value) {
            // The dialog shows the current correction list and forwards each type change or clear
            // to the view model; it stays open until dismissed.
            EcgAnalysisElectrodeInversionCorrectionDialogView(
                electrodeInversionCorrection = electrodeInversionCorrection.value,
                onTypeChanged = { viewModel.onChangeElectrodeInversionCorrectionType(it) },
                onTypeCleared = { viewModel.onClearElectrodeInversionCorrectionType() },
                onDismiss = { openElectrodeInversionCorrectionsDialog.value = false },
            )
        }

        // Discard closes the window directly without saving. Save raises shouldCloseAfterSaved
        // before calling saveAnalysis and hides this dialog at once; this code neither waits for
        // the save nor closes the window itself.
        if (showCloseConfirmation.value) {
            FinishAndCloseAnalysisDialog(
                onDismiss = { showCloseConfirmation.value = false },
                onDiscard = { windowManager.closeWindow(windowController) },
                onSave = {
                    shouldCloseAfterSaved.value = true
                    viewModel.saveAnalysis()
                    showCloseConfirmation.value = false
                },
            )
        }

        // The orientation is read during composition, so rotating the device recomposes and
        // recomputes the height ratio below.
        val orientation = rememberScreenOrientation().value
        val isAndroid = NativePlatform.current == KotlinPlatform.Android
        val isLandscape = orientation == ScreenOrientation.LANDSCAPE
        // Filters dialog takes the full height only on Android in landscape
        val heightRatio = when {
            // For example, Android in landscape gives fillMaxHeight(1f), while Android in portrait
            // or any other platform gives 0.7f, which is 70% of the available height.
            isAndroid && isLandscape -> 1f
            else -> 0.7f
        }

        val filterScreenModifier =
            when (windowClass.widthSizeClass) {
                // A compact width ignores heightRatio and fills the whole screen; medium and
                // expanded widths use a fixed 600 dp width with the height taken from the ratio.
                WindowWidthSizeClass.Compact -> Modifier.fillMaxSize()
                else -> Modifier
                    .fillMaxHeight(heightRatio)
                    .width(600.dp)
            }

        // Unlike the dialogs above, this call has no if around it and is handed
        // filtersSettingsDialogController. A new settings screen is built from the current preset
        // and analysis id on each recomposition. usePlatformDefaultWidth = false lets the
        // modifier's width apply instead of the platform's default dialog width.
        ScreenDialogWithController(
            modifier = filterScreenModifier,
            screen = EcgAnalysisFiltersSettingsScreen(filterPreset.value, screen.analysisId),
            properties = DialogProperties(usePlatformDefaultWidth = false),
            controller = filtersSettingsDialogController
        )
    }
}
