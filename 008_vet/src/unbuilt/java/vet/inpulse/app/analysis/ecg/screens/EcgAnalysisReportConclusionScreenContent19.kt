/*
 * Shows the favorite-parameter selection dialog using the current favorites tables. Each parameter
 * tap is passed to the view model's toggle. Only the close action sets the shared open flag to
 * false.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.analysis.ecg.views.report.components.SelectFavoritesParametersTableView
import vet.inpulse.app.shared.analysis.ecg.data.EcgReportParameterTableData

class EcgAnalysisReportConclusionScreenContent19(
  private val viewModel: EcgAnalysisReportConclusionViewModel,
  private val openReportSelectFavoritesParametersTableDialogState: MutableState<Boolean>,
  private val favoriteParametersTableDataState: State<List<EcgReportParameterTableData<EcgReportParameterTableData.Parameter.Favorite>>>,
) {
  @Composable
  operator fun invoke() {
    // Reading the state's value inside the composable means the view is redrawn whenever the
    // favorites tables change, so toggled parameters show their new state.
    val tables = favoriteParametersTableDataState.value

    SelectFavoritesParametersTableView(
      tables = tables,
      onSelectParameter = viewModel::toggleFavoriteParameter,
      onClose = { openReportSelectFavoritesParametersTableDialogState.value = false },
    )
  }
}
