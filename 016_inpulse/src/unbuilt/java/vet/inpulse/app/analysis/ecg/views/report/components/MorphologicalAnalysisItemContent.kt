/*
 * Renders one lazy-list row as a morphological-analysis parameter item: it looks the parameter up
 * by index and wires the item's favorite action to the add request for that parameter.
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
import vet.inpulse.app.theme.favoriteParameterColor
import vet.inpulse.core.models.model.EcgReportParameter

@Composable
internal fun LazyItemScope.MorphologicalAnalysisItemContent(
    items: List<EcgReportParameter>,
    onAddParameterRequest: (EcgReportParameter) -> Unit,
    index: Int,
) {
    // index must be within the bounds of items, or the list lookup throws.
    val parameter = items[index]

    MorphologicalAnalysisParameterItem(
        modifier = Modifier
            .fillMaxWidth()
            .animateItem()
            .padding(4.dp),
        morphologicalAnalysisParameter = parameter,
        favoriteParameterColor = favoriteParameterColor,
        favoriteParameterTextColor = Color.Black,
        favoriteParameterAction = remember(onAddParameterRequest, parameter) {
            { onAddParameterRequest(parameter) }
        },
    )
}
