/*
 * Draws one staggered-grid cell for a report parameter and routes its edit and remove actions to
 * the id the parameter is selected under. Call invoke once per index inside a grid item scope;
 * edits and removals for an item absent from the selection map are ignored.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import vet.inpulse.core.models.model.EcgReportParameter

class ParameterItemContent(
    private val items: List<EcgReportParameter>,
    private val selectedParameters: Map<Int, EcgReportParameter>,
    private val textFieldColors: TextFieldColors,
    private val onParameterChanged: (Int, EcgReportParameter) -> Unit,
    private val onRemoveParameterRequest: (Int) -> Unit
) {
    @Composable
    fun LazyStaggeredGridItemScope.invoke(index: Int) {
        // Lookup matches by equality and keeps the first hit, so duplicate values resolve to
        // whichever id iterates first.
        val item = items[index]
        // Id under which this parameter is selected, if any.
        val parameterId = selectedParameters.entries.firstOrNull { it.value == item }?.key
        // Remember keys include parameterId, so each callback is rebuilt whenever the item's
        // selected id changes.
        SelectedOtherParameterViewItem(
            modifier = Modifier.fillMaxWidth(),
            parameter = item,
            textFieldColors = textFieldColors,
            onParameterChanged = remember(onParameterChanged, parameterId, item) {
                { updated: EcgReportParameter ->
                    if (parameterId != null) onParameterChanged(parameterId, updated)
                }
            },
            onRequestRemoveParameter = remember(parameterId, onRemoveParameterRequest) {
                {
                    if (parameterId != null) onRemoveParameterRequest(parameterId)
                }
            }
        )
    }
}
