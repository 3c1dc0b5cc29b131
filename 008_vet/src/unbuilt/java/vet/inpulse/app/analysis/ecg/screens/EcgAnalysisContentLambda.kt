/*
 * Renders the main body of the ECG analysis screen as an object that is invoked with padding
 * values. All the screen states and dialog flags come from outside. While composed, it collects
 * view-model notifications into the snackbar sender. It lays out the analysis view and overlays
 * two animated status indicators on it. Each user action from the view does one of three things:
 * sets a shared flag, calls a view-model method, or runs exportPdf, which checks the PDF state
 * before calling the platform export routine.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onKeyEvent
import kotlinx.coroutines.CoroutineScope
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.analysis.AnalysisView
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisState
import vet.inpulse.app.analysis.ecg.services.EcgMorphologyAnalysisState
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgTimeViewState
import vet.inpulse.app.shared.utils.AppSnackbarSender
import vet.inpulse.app.shared.utils.LocalSnackbarSender
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.app.shared.window.DialogController
import vet.inpulse.app.util.perPlatformExportPdf

/**
 * State holders are read through value during composition, so changes to them recompose the
 * content. The MutableState flags are only written by callbacks here; the caller owns them and
 * reacts to them.
 */
internal class EcgAnalysisContentLambda(
    private val viewModel: EcgAnalysisViewModel,
    private val focusRequester: FocusRequester,
    private val openRecordInfosDialogState: MutableState<Boolean>,
    private val exportPdfState: State<EcgReportPdfState>,
    private val allPdfPagesIsGenerated: State<Boolean>,
    private val settings: InpulseSettings,
    private val scope: CoroutineScope,
    private val recordString: String,
    private val recordInfosViewState: State<EcgRecordInfosViewState>,
    private val showCloseConfirmation: MutableState<Boolean>,
    private val openElectrodeInversionCorrectionsDialog: MutableState<Boolean>,
    private val filtersSettingsDialogController: DialogController,
    private val selectedModule: State<EcgAnalysisModules>,
    private val timeViewState: State<EcgTimeViewState>,
    private val ecgReportPdfState: State<EcgReportPdfState>,
    private val hasElectrodeInversionCorrection: State<Boolean>,
    private val minSamplingFrequency: State<Float>,
    private val screen: EcgAnalysisScreen,
    private val analysisState: State<EcgAnalysisState>,
    private val morphologyAnalysisState: State<EcgMorphologyAnalysisState>,
) {
    /**
     * As a composable invoke operator, an instance can be called like a composable lambda that
     * takes PaddingValues.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The composition local is read here, outside the effect, because it can only be read in a
        // composable context.
        val snackbarSender: AppSnackbarSender = LocalSnackbarSender.current
        // Keyed on viewModel, so the collection restarts only when a different view model instance
        // is passed, and it is cancelled when this content leaves composition.
        LaunchedEffect(viewModel) {
            viewModel.collectNotifications(snackbarSender)
        }
        // Only the bottom inset from paddingValues is applied.
        Box(
            modifier = Modifier.fillMaxSize().padding(bottom = paddingValues.calculateBottomPadding()),
            contentAlignment = Alignment.TopStart
        ) {
            // Arguments are positional, so their order must match AnalysisView's parameters. The
            // generating flag is true only while ecgReportPdfState equals Generating. The
            // onKeyEvent lambda returns the view model's Boolean result, which tells whether the
            // key was consumed.
            AnalysisView(
                Modifier.fillMaxSize().focusRequester(focusRequester).onKeyEvent { viewModel.onKeyEvent(it) },
                selectedModule.value,
                timeViewState.value,
                recordInfosViewState.value,
                ecgReportPdfState.value == EcgReportPdfState.Generating,
                hasElectrodeInversionCorrection.value,
                minSamplingFrequency.value,
                { openRecordInfosDialogState.value = true },
                viewModel::setSelectedModule,
                { exportPdf() },
                viewModel::preparePdf,
                { showCloseConfirmation.value = true },
                { openElectrodeInversionCorrectionsDialog.value = true },
                filtersSettingsDialogController::show,
                viewModel::openTimeSettings,
            ) {
                // The trailing lambda supplies toolbar content for the module that is currently
                // selected.
                screen.ModuleToolbarContent(selectedModule.value, focusRequester)
            }
            // Both indicators are children of the same Box with TopStart alignment, so they are
            // drawn over the analysis view. Each one animates whenever its state value changes.
            AnimatedContent(analysisState.value) { state ->
                EcgAnalysisStateIndicator(state)
            }
            AnimatedContent(morphologyAnalysisState.value) { state ->
                EcgMorphologyAnalysisStateIndicator(state)
            }
        }
    }

    /**
     * Runs two guards, in order, before exporting: first, skip if a PDF is already being
     * generated; second, report an error if any page is not ready.
     */
    private fun exportPdf() {
        // Returning silently here ignores repeated export requests while generation is running.
        if (exportPdfState.value is EcgReportPdfState.Generating) {
            return
        }
        // The report can only be exported once every page has been rendered
        if (!allPdfPagesIsGenerated.value) {
            viewModel.emitNotification(EcgAnalysisViewModelNotifications.PdfGenerationFailedPagesNotReady)
            return
        }
        // Passes null as the fourth argument and no-op lambdas for two callbacks. Only failures
        // reach the view model. The patient name comes from the current record infos, and the
        // timestamp is taken at the moment of export.
        perPlatformExportPdf(
            settings,
            scope,
            recordString,
            null,
            recordInfosViewState.value.patientInfos.name,
            nowUtc(),
            {},
            {},
            { error -> viewModel.onPdfExportFailed(error) },
        )
    }
}
