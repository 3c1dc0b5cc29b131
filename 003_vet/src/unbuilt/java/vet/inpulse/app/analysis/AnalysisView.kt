/*
 * Lays out the analysis screen as a surface holding a column, with a full-width top bar above
 * caller-supplied content. Every state value and callback goes unchanged to AnalysisTopBarView;
 * the caller owns all state and must pass back new values for changes such as module selection or
 * PDF progress to show.
 */
package vet.inpulse.app.analysis

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.views.AnalysisTopBarView
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgTimeViewState

/**
 * The modifier parameter sizes only the outer Surface; the top bar always gets its own
 * fillMaxWidth modifier.
 */
@Composable
fun AnalysisView(
	modifier: Modifier = Modifier,
	selectedModule: EcgAnalysisModules,
	timeViewState: EcgTimeViewState,
	examInfosViewState: EcgRecordInfosViewState,
	generatingPdf: Boolean,
	hasElectrodeInversionCorrection: Boolean,
	samplingFrequency: Float,
	onOpenRecordInfoRequest: () -> Unit,
	onModuleChanged: (EcgAnalysisModules) -> Unit,
	onPdfRequest: () -> Unit,
	onSaveRequest: () -> Unit,
	onFinishRequest: () -> Unit,
	onOpenElectrodeInversionCorrectionRequest: () -> Unit,
	onOpenFilterConfigurationRequest: () -> Unit,
	onToggleDarkThemeRequest: () -> Unit,
	content: @Composable () -> Unit
) {
	Surface(modifier = modifier) {
		// Top arrangement with Start alignment stacks children from the top-left, so spare height
		// falls below the content.
		Column(
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start
		) {
			AnalysisTopBarView(
				modifier = Modifier.fillMaxWidth(),
				timeViewState = timeViewState,
				selectedModule = selectedModule,
				examInfosViewState = examInfosViewState,
				generatingPdf = generatingPdf,
				hasElectrodeInversionCorrection = hasElectrodeInversionCorrection,
				samplingFrequency = samplingFrequency,
				onOpenRecordInfoRequest = onOpenRecordInfoRequest,
				onPdfRequest = onPdfRequest,
				onModuleChanged = onModuleChanged,
				onSaveRequest = onSaveRequest,
				onFinishRequest = onFinishRequest,
				onOpenElectrodeInversionCorrectionRequest = onOpenElectrodeInversionCorrectionRequest,
				onOpenFilterConfigurationRequest = onOpenFilterConfigurationRequest,
				onToggleDarkThemeRequest = onToggleDarkThemeRequest
			)
			// Emitted after the top bar in the same Column, so it always appears beneath it.
			content()
		}
	}
}
