/*
 * Draws one grid cell for the parameter at an index. It first finds which id in selectedParameters
 * maps to that parameter, then renders SelectedOtherParameterViewItem at full width with change
 * and remove handlers bound to that id. The handlers are remembered, so they are rebuilt only when
 * their inputs change.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import vet.inpulse.core.models.model.EcgReportParameter

private class SelectedOtherItemContent(
    private val items: List<EcgReportParameter>,
    private val selectedParameters: Map<Int, EcgReportParameter>,
    private val textFieldColors: TextFieldColors,
    private val onParameterChanged: (Int, EcgReportParameter) -> Unit,
    private val onRemoveParameterRequest: (Int) -> Unit
) {
    @Composable
    operator fun LazyStaggeredGridItemScope.invoke(index: Int) {
        val parameter = items[index]
        // The search compares values with equals, and the first match in the map's iteration order
        // wins. The id is null when the parameter is not in the map.
        val parameterIdFound = selectedParameters.entries.firstOrNull {
            it.value == parameter
        }?.key
        SelectedOtherParameterViewItem(
            modifier = Modifier.fillMaxWidth(),
            parameter = parameter,
            textFieldColors = textFieldColors,
            onParameterChanged = remember(onParameterChanged, parameterIdFound, parameter) {
                // Its keys include parameter, so editing the value rebuilds the handler with the
                // new one.
                SelectedParameterChangeHandler(
                    onParameterChanged, parameterIdFound, parameter
                )
            },
            onRemoveParameterRequest = remember(parameterIdFound, onRemoveParameterRequest) {
                SelectedParameterRemoveHandler(
                    parameterIdFound, onRemoveParameterRequest
                )
            }
        )
    }
}
