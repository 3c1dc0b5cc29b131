/*
 * Lays out the ECG analysis screen as a surface holding a top-to-bottom column, with the top bar
 * first and the caller's content below it. Every state value and callback is passed unchanged to
 * AnalysisTopBarView, and the composable keeps no state itself, so the caller owns module
 * selection, PDF generation, saving, finishing and theme toggling.
 */
package vet.inpulse.app.analysis

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.views.AnalysisTopBarView
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgTimeViewState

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
  content: @Composable () -> Unit,
) {
  Surface(modifier = modifier) {
    // The caller's modifier is applied to both the Surface and this Column, so size or padding in
    // it acts on each layer.
    Column(
      modifier = modifier,
      verticalArrangement = Arrangement.Top,
    ) {
      // The top bar always fills the width, whatever modifier the caller passes.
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
        onToggleDarkThemeRequest = onToggleDarkThemeRequest,
      )

      // Content is emitted after the bar, so it appears beneath it.
      content()
    }
  }
}
