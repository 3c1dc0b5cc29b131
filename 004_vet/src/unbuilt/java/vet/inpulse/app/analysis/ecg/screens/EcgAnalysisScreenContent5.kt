/*
 * Builds the ECG analysis screen body: a scaffold whose content object receives most of the screen
 * state, followed by dialogs that appear while their flags are true. The record info, electrode
 * inversion and close confirmation flags are the same MutableState holders handed to the scaffold
 * content, so that content and these dialogs share them; each dialog's dismiss callback writes
 * false back. The filter settings dialog is not gated by a flag but by its DialogController.
 * Closing with save sets shouldCloseAfterSaved before starting the save, while discard pops the
 * window directly.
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
import androidx.compose.runtime.remember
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
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.app.shared.window.DialogController
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.app.shared.window.WindowManager
import vet.inpulse.app.util.ScreenDialogWithController

/**
 * Body of the ECG analysis screen: the scaffold plus the record info,
 * electrode inversion correction, close confirmation and filter settings dialogs.
 */
internal class EcgAnalysisScreenContent5(
    private val openRecordInfosDialog: MutableState<Boolean>,
    private val viewModel: EcgAnalysisViewModel,
    private val openElectrodeInversionCorrectionsDialog: MutableState<Boolean>,
    private val showCloseConfirmation: MutableState<Boolean>,
    private val windowManager: WindowManager,
    private val windowController: WindowController,
    private val shouldCloseAfterSaved: MutableState<Boolean>,
    private val filtersSettingsDialogController: DialogController,
    private val screen: EcgAnalysisScreen,
    private val windowClass: WindowSizeClass,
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

// Each State read through .value here happens during composition, so any change to those holders
// recomposes this function and shows or hides the matching dialog.
@Composable
operator fun invoke() {

    // The content object is constructed anew on every recomposition with the current state
    // holders, not with their values, so it reads the latest values itself.
    ScreenScaffold(
        modifier = Modifier.fillMaxSize(), content = EcgAnalysisScreenContent51(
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
        morphologyAnalysisState = morphologyAnalysisState
    )
    )

    // The dialog stays in composition only while the flag is true; onDismiss clearing it removes
    // the dialog on the next recomposition.
    if (openRecordInfosDialog.value) {
        AnalysisPatientInfoDialogView(recordInfosViewState = recordInfosViewState.value,
            onDismiss = { openRecordInfosDialog.value = false })
    }

    if (openElectrodeInversionCorrectionsDialog.value) {
        // The add and remove handlers are wrapped in remember keyed on viewModel, so
        // recompositions reuse the same handler objects until the view model instance changes.
        EcgAnalysisElectrodeInversionCorrectionDialogView(
            corrections = electrodeInversionCorrection.value,
            onAdd = remember(viewModel) { EcgAnalysisScreenContent531(viewModel = viewModel) },
            onRemove = remember(viewModel) { EcgAnalysisScreenContent541(viewModel = viewModel) },
            onDismiss = { openElectrodeInversionCorrectionsDialog.value = false })
    }

    if (showCloseConfirmation.value) {

        // Marks the window to close once the save completes
        fun saveAndClose() {
            // The flag is set before saveAnalysis is called, so it is already true whenever the
            // save's result is handled.
            shouldCloseAfterSaved.value = true
            viewModel.saveAnalysis()
            // The confirmation is hidden right away, without waiting for the save to finish.
            showCloseConfirmation.value = false
        }
        // Three outcomes: dismiss only hides the confirmation and leaves the window open, discard
        // removes the window without saving, and save goes through the local saveAndClose, whose
        // reference is taken fresh on each composition rather than remembered.
        FinishAndCloseAnalysisDialog(onDismiss = {
            showCloseConfirmation.value = false
        }, onDiscard = remember(windowManager, windowController) {
            // An anonymous function is remembered keyed on both window objects, so a new one is
            // made only if either object changes.
            fun() {
                windowManager.popWindow(windowController)
            }
        }, onSave = ::saveAndClose)
    }

    // The filter screen is built with the preset value read at this composition, so a preset
    // change recomposes and rebuilds it. A compact width class fills the screen; any wider class
    // gets 70 percent of the height and a fixed 600 dp width, which takes effect only because
    // usePlatformDefaultWidth is false.
    ScreenDialogWithController(
        controller = filtersSettingsDialogController,
        content = EcgAnalysisFiltersSettingsScreen(
            filters = filterPreset.value, analysisId = screen.analysisId
        ),
        modifier = if (windowClass.widthSizeClass == WindowWidthSizeClass.Compact) Modifier.fillMaxSize() else Modifier
            .fillMaxHeight(0.7f)
            .width(600.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false)
    )
}
}
