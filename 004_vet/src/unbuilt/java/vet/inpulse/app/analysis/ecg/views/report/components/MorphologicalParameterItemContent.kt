/*
 * Draws one morphological parameter row in a lazy list; invoking the holder with an index builds
 * an animated, padded row whose click sends that parameter to the callback.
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

internal class MorphologicalParameterItemContent(
    private val items: List<EcgReportParameter>,
    private val onAddParameterRequest: (EcgReportParameter) -> Unit
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]

        val itemModifier = Modifier
            .fillMaxWidth()
            .animateItem()
            .padding(4.dp)

        // Keyed on the callback and item, so the same click lambda is kept across recompositions
        // until either changes.
        val onItemClick = remember(onAddParameterRequest, item) { { onAddParameterRequest(item) } }

        MorphologicalAnalysisParameterItem(
            itemModifier,
            item,
            favoriteParameterColor,
            Color.Black,
            onItemClick
        )
    }

}
