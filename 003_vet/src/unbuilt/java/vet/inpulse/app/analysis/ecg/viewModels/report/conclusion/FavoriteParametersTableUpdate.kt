/*
 * Rebuilds the view model's favourite-parameters table with one row per given lead. Each row lists
 * every parameter type from the other and suggested lists, flagged by whether that lead's
 * favourites contain it. The whole table value is replaced through update.
 */
package vet.inpulse.app.analysis.ecg.viewModels.report.conclusion

import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.analysis.ecg.data.EcgReportParameterTableData
import vet.inpulse.app.shared.analysis.ecg.data.otherList
import vet.inpulse.app.shared.analysis.ecg.data.suggestedList
import vet.inpulse.core.models.model.EcgComplexParameterType
import vet.inpulse.core.models.model.EcgLead

internal class FavoriteParametersTableUpdate(
    private val viewModel: EcgAnalysisReportConclusionViewModelImpl,
) {

    suspend operator fun invoke(
        favoritesParametersMap: Map<EcgLead, List<EcgComplexParameterType>>,
        ecgLeads: Set<EcgLead>
    ) {
        // The previous table value is ignored, and rows follow the iteration order of ecgLeads.
        viewModel.favoriteParametersTableData.update {
            ecgLeads.map { lead ->
                val favoritesParametersTypes = favoritesParametersMap[lead].orEmpty()
                // Other types come before suggested ones, and every lead gets the same list.
                val parameterTypeList =
                    EcgComplexParameterType.otherList + EcgComplexParameterType.suggestedList

                EcgReportParameterTableData(
                    lead = lead,
                    parameters = parameterTypeList.map { type ->
                        EcgReportParameterTableData.Parameter.Favorite(
                            type = type,
                            isFavorite = favoritesParametersTypes.contains(type)
                        )
                    }
                )
            }
        }
    }
}
