/*
 * Draws one cell of a lazy staggered grid of report parameters. The class is itself the grid's
 * item lambda, so the grid calls invoke with each index. invoke looks up that parameter and finds
 * its position in selectedParameters, and hands that position to the parent's edit and remove
 * callbacks.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import vet.inpulse.core.models.model.EcgReportParameter

internal class AnalysisParametersRightPanelItemContent(
    private val items: List<EcgReportParameter>,
    private val selectedParameters: List<EcgReportParameter>,
    private val textFieldColors: TextFieldColors,
    private val onParameterChanged: (index: Int?, parameter: EcgReportParameter) -> Unit,
    private val onRemoveParameterRequest: (index: Int?) -> Unit,
) : @Composable (LazyStaggeredGridItemScope.(index: Int) -> Unit) {

    @Composable
    override fun invoke(
        scope: LazyStaggeredGridItemScope,
        index: Int,
    ) {
        // index must lie within items, or this lookup throws; indexOf matches by equality, so with
        // duplicates the first match wins.
        val parameter = items[index]
        // Position of the parameter among the selected ones, or null when it is not selected
        val selectedId = selectedParameters.indexOf(parameter).let { iof ->
            if (iof < 0) {
                null
            } else {
                iof
            }
        }
        // Both wrappers are remembered with their inputs as keys, so a new lambda is built only
        // when those keys change.
        SelectedOtherParameterViewItem(
            modifier = Modifier.fillMaxWidth(),
            parameter = parameter,
            textFieldColors = textFieldColors,
            onParameterChanged = remember(onParameterChanged, selectedId, parameter) {
                { changed: EcgReportParameter ->
                    onParameterChanged(selectedId, changed)
                }
            },
            onRemoveParameterRequest = remember(selectedId, onRemoveParameterRequest) {
                {
                    // For an unselected parameter this passes null.
                    onRemoveParameterRequest(selectedId)
                }
            }
        )
    }

}
