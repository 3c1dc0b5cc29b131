/*
 * Reads the selected list through State during composition, so this cell recomposes when the list
 * changes.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import vet.inpulse.core.models.model.EcgReportParameter

private class SelectedOthersEmptyStateItem(
    private val selectedOthersParameters: State<List<EcgReportParameter>>
) {
    @Composable
    operator fun LazyStaggeredGridItemScope.invoke() {
        AnimatedContent(selectedOthersParameters.value.isEmpty()) {
            // A non-empty list emits nothing, so the transition animates the text away.
            if (it) AddedEmptyListTextView()
        }
    }
}
