/*
 * Fills the "other parameters" dialog using three states: the analysis numbers, the selected
 * analysis and that analysis's parameter tables. The view's callbacks go to the view model. Adding
 * a complex parameter, adding a custom one, or closing clears the shared open flag. Choosing an
 * analysis leaves the dialog open.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.analysis.ecg.views.report.components.AddOtherParameterTableView
import vet.inpulse.app.shared.analysis.ecg.data.EcgReportParameterTableData
import vet.inpulse.core.models.model.EcgReportParameter

class EcgAnalysisReportConclusionScreenContent21(
  private val viewModel: EcgAnalysisReportConclusionViewModel,
  private val openReportOtherParametersTableDialogState: MutableState<Boolean>,
  private val analysesNumbersState: State<List<Int>>,
  private val otherParametersTableSelectedAnalysisState: State<Int>,
  private val otherParametersTableDataState: State<List<EcgReportParameterTableData<EcgReportParameterTableData.Parameter.Value>>>,
) {
  @Composable
  operator fun invoke() {
    // All three values are read here, so a change to any of them redraws the dialog.
    val analysesNumbers = analysesNumbersState.value
    val selectedAnalysis = otherParametersTableSelectedAnalysisState.value
    val analysis = otherParametersTableDataState.value

    AddOtherParameterTableView(
      analysesNumbers = analysesNumbers,
      selectedAnalysis = selectedAnalysis,
      analyses = analysis,
      onAddComplexParameter = { lead, parameter ->
        viewModel.selectParameter(
          EcgReportParameter.V1.Complex(
            type = parameter.type,
            value = parameter.value,
            lead = lead,
          )
        )
        openReportOtherParametersTableDialogState.value = false
      },
      onSelectAnalysis = viewModel::selectOtherParametersTableAnalysis,
      onClose = { openReportOtherParametersTableDialogState.value = false },
      // Custom parameters are added from the parallel module
      onAddCustomParameter = {
        viewModel.changeToModule(EcgAnalysisModules.PARALLEL)
        openReportOtherParametersTableDialogState.value = false
      },
    )
  }
}
