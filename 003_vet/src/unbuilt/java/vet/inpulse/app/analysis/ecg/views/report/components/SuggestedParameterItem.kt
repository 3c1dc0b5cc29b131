/*
 * Draws the grid cell for the suggested parameter type at a given index. It finds the already
 * entered parameter of that type in selectedSuggestedParameters and reads that type's animated
 * scale and color. It hands these to SuggestedParameterViewItem along with a ParameterValueChanged
 * callback that turns text edits into onParameterChanged calls. Reading the State values here lets
 * Compose recompose the cell when they change.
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

internal class SuggestedParameterItem(
    private val items: List<*>,
    private val suggestedScales: Map<EcgReportParameterType, SuggestedParameterAnimationValues>,
    private val textFieldColors: TextFieldColors,
    private val selectedParameters: Map<Int, EcgReportParameter>,
    private val onParameterChanged: (Int?, EcgReportParameter) -> Unit,
    private val selectedSuggestedParameters: State<List<EcgReportParameter>>
) : @Composable LazyStaggeredGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyStaggeredGridItemScope, index: Int) {
        with(scope) {
            // Each item must be an EcgReportParameterType, or this cast throws ClassCastException.
            val suggestedParameterType = items[index] as EcgReportParameterType
            val parameter =
                selectedSuggestedParameters.value.firstOrNull {
                    it.getEcgReportParameterType() == suggestedParameterType
                }
            // Every suggested type needs an entry in suggestedScales; a missing one throws
            // NullPointerException at the !!.
            val scaleState = suggestedScales[suggestedParameterType]!!.scale
            val colorState = suggestedScales[suggestedParameterType]!!.color
            SuggestedParameterViewItem(
                modifier = Modifier.fillMaxWidth(),
                field = suggestedParameterType,
                value = parameter?.value ?: "",
                content = parameter?.getEcgReportParameterType()?.unit ?: "",
                scale = scaleState.value,
                color = colorState.value,
                textFieldColors = textFieldColors,
                onValueChanged = remember(
                    parameter,
                    scope,
                    suggestedParameterType,
                    selectedParameters,
                    onParameterChanged,
                ) {
                    ParameterValueChanged(
                        parameter,
                        scope,
                        selectedParameters,
                        onParameterChanged,
                        suggestedParameterType,
                    )
                },
            )
        }
    }
}
