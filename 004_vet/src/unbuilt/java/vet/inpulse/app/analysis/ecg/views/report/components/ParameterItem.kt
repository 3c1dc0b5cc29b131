/*
 * Renders the lazy-list entry at an index as a suggested parameter row with a fixed border colour
 * and black text. Its add action passes that parameter to the request callback. The entry is cast
 * to EcgReportParameter, and the row is built inside the item scope so it can animate.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import vet.inpulse.app.theme.suggestedParameterColor
import vet.inpulse.core.models.model.EcgReportParameter

/**
 * Lazy list item content showing one suggested parameter that can be added to the report.
 */
internal class ParameterItem(
    private val items: List<Any>,
    private val onAddParameterRequest: (EcgReportParameter) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(
        item: LazyItemScope,
        index: Int
    ) {
        // Entries that are not EcgReportParameter throw ClassCastException here.
        val parameter = items[index] as EcgReportParameter
        // The item scope is needed for animateItem on the row modifier.
        with(item) {
            // Remembered, so the add lambda is rebuilt only when the callback or the parameter
            // changes.
            val onAddClick = remember(onAddParameterRequest, parameter) {
                {
                    onAddParameterRequest(parameter)
                }
            }
            MorphologicalAnalysisParameterItem(
                modifier = Modifier
                    .fillMaxWidth()
                    .animateItem()
                    .padding(4.dp),
                item = parameter,
                bordersColor = suggestedParameterColor,
                textColor = Color.Black,
                onAddParameterRequest = onAddClick
            )
        }
    }
}
