/*
 * Builds an ECG analysis screen as a Surface holding a vertical Column, with the top bar first and
 * the caller's content below it. It keeps no state of its own. Every value and callback goes
 * straight to AnalysisTopBarView, so actions in the bar reach the caller only through these
 * lambdas. Two are renamed on the way: onPdfRequest becomes onGeneratePdfRequest, and
 * onOpenFilterConfigurationRequest becomes onOpenConfigureFilterRequest.
 */
package vet.inpulse.app.analysis

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.views.AnalysisTopBarView
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgTimeViewState

/**
 * Callers own all state, such as selectedModule, isSaving and generatingPdf, and must pass new
 * values to change what the bar shows.
 */
@Composable
fun AnalysisView(
    modifier: Modifier = Modifier,
    selectedModule: EcgAnalysisModules,
    timeViewState: EcgTimeViewState,
    examInfosViewState: EcgRecordInfosViewState,
    generatingPdf: Boolean,
    isSaving: Boolean,
    hasElectrodeInversionCorrection: Boolean,
    samplingFrequency: Float,
    onOpenRecordInfoRequest: () -> Unit,
    onModuleChanged: (EcgAnalysisModules) -> Unit,
    onPdfRequest: () -> Unit,
    onSaveRequest: () -> Unit,
    onFinishRequest: () -> Unit,
    onOpenElectrodeInversionCorrectionRequest: () -> Unit,
    onOpenFilterConfigurationRequest: () -> Unit,
    onOpenSpeciesParamsRequest: () -> Unit,
    onToggleDarkThemeRequest: () -> Unit,
    content: @Composable () -> Unit
) {
    Surface(modifier = modifier) {
        Column(modifier = modifier) {
            // The bar gets its own fillMaxWidth modifier, not the caller's, so it spans the
            // Column's width whatever size the caller gives the screen.
            AnalysisTopBarView(
                modifier = Modifier.fillMaxWidth(),
                timeViewState = timeViewState,
                selectedModule = selectedModule,
                examInfosViewState = examInfosViewState,
                generatingPdf = generatingPdf,
                isSaving = isSaving,
                hasElectrodeInversionCorrection = hasElectrodeInversionCorrection,
                samplingFrequency = samplingFrequency,
                onOpenRecordInfoRequest = onOpenRecordInfoRequest,
                onGeneratePdfRequest = onPdfRequest,
                onModuleChanged = onModuleChanged,
                onSaveRequest = onSaveRequest,
                onFinishRequest = onFinishRequest,
                onOpenElectrodeInversionCorrectionRequest = onOpenElectrodeInversionCorrectionRequest,
                onOpenConfigureFilterRequest = onOpenFilterConfigurationRequest,
                onOpenSpeciesParamsRequest = onOpenSpeciesParamsRequest,
                onToggleDarkThemeRequest = onToggleDarkThemeRequest
            )
            // Content is emitted after the bar, so the Column stacks it underneath. It takes no
            // parameters, so it receives nothing from this view.
            content()

        }
    }
}
