/*
 * Shows the favorites-parameters selection table. Rows come from a Compose State, picks go to the
 * view model, and dismissing clears the caller-owned flag that keeps the dialog open.
 */
package vet.inpulse.app.analysis.ecg.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import vet.inpulse.app.analysis.ecg.viewModels.report.conclusion.EcgAnalysisReportConclusionViewModel
import vet.inpulse.app.analysis.ecg.views.report.components.SelectFavoritesParametersTableView
import vet.inpulse.app.shared.analysis.ecg.data.EcgReportParameterTableData

@Composable
internal fun FavoritesParametersTableContent(
  viewModel: EcgAnalysisReportConclusionViewModel,
  openReportSelectFavoritesParametersTableDialog: MutableState<Boolean>,
  favoriteParametersTableData: State<List<EcgReportParameterTableData<EcgReportParameterTableData.Parameter.Favorite>>>,
) {
  // Reading value here makes this composable recompose whenever the list changes.
  val tableData = favoriteParametersTableData.value
  // Keyed on the view model, the bound reference is reused across recompositions and rebuilt only
  // when a different view model arrives.
  val selectHandler = remember(viewModel) { viewModel::selectFavoriteParametersHandler }
  val dismissHandler = remember(openReportSelectFavoritesParametersTableDialog) {
    { openReportSelectFavoritesParametersTableDialog.value = false }
  }
  SelectFavoritesParametersTableView(
    tableData,
    selectHandler,
    dismissHandler,
  )
}
