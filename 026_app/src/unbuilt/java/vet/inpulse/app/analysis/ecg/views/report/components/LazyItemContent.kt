/*
 * Renders one suggested-parameter cell of a lazy staggered grid. For the parameter type at an
 * index it looks up the matching entry in selectedSuggestedParameters, reads that type's animated
 * scale and colour, and passes them to SuggestedParameterViewItem. Value and unit become empty
 * strings when nothing matches. Edits go through a SuggestedParameterChangeHandler kept across
 * recompositions.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import vet.inpulse.app.shared.analysis.ecg.data.getEcgReportParameterType
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.EcgReportParameterType

class LazyItemContent(
    private val items: List<EcgReportParameterType>,
    private val suggestedScales: Map<EcgReportParameterType, SuggestedParameterAnimationValues>,
    private val textFieldColors: TextFieldColors,
    private val selectedParameters: List<EcgReportParameter>,
    private val onParameterChanged: (EcgReportParameter?, EcgReportParameter) -> Unit,
    private val selectedSuggestedParameters: State<List<EcgReportParameter>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyStaggeredGridItemScope,
        index: Int,
    ) {
        val parameterType = items[index]
        // find returns the first entry whose resolved type equals parameterType, or null; reading
        // value ties this composition to changes in that list.
        val parameter = selectedSuggestedParameters.value.find { getEcgReportParameterType(it) == parameterType }
        // The !! requires suggestedScales to hold every type in items; a missing type throws
        // NullPointerException.
        val scale = suggestedScales[parameterType]!!.scale
        val color = suggestedScales[parameterType]!!.color
        val modifier = Modifier.fillMaxWidth()
        val parameterValue = parameter?.value.orEmpty()
        // Unit is empty when there is no parameter or its type resolves to null.
        val parameterUnit = parameter?.let { getEcgReportParameterType(it)?.unit }.orEmpty()
        // Reading these animated values here recomposes the item as the animations run.
        val alpha = scale.value
        val itemColor = color.value
        // The change handler is recreated only when one of its captured inputs changes.
        val onValueChange = remember(parameter, scope, parameterType, selectedParameters, onParameterChanged) {
            SuggestedParameterChangeHandler(
                parameter,
                scope,
                selectedParameters,
                onParameterChanged,
                parameterType,
            )
        }
        SuggestedParameterViewItem(
            modifier,
            parameterType,
            parameterValue,
            parameterUnit,
            alpha,
            itemColor,
            textFieldColors,
            onValueChange,
        )
    }
}
