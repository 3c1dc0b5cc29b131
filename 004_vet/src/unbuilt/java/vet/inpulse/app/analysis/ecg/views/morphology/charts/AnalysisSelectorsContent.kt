/*
 * Shows a row with a dropdown for choosing an analysis by number and a delete icon under a
 * tooltip. The caller owns the list and the current selection, and learns of changes only through
 * the two callbacks. Apart from the remembered interaction source, the composable keeps no state
 * of its own.
 */
package vet.inpulse.app.analysis.ecg.views.morphology.charts

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.analysis_text
import zalnenex.app.generated.resources.delete_selected_analysis_chart
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu
import vet.inpulse.app.shared.views.InpTooltipView

/**
 * A null selectedAnalysisNumber means nothing is chosen, and the delete icon then does nothing.
 */
@Composable
internal fun AnimatedVisibilityScope.AnalysisSelectorsContent(
    selectorsColor: Color,
    selectorsBackgroundColor: Color,
    selectedAnalysisNumber: Int?,
    analysisNumbers: List<Int>,
    onSelectedAnalysisChanged: (Int) -> Unit,
    onDeleteAnalysisRequest: (Int) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Clip comes before background, so the fill follows the bordered medium shape. Each item
        // is labelled with the analysis_text string plus a space and the number, so 3 shows that
        // text followed by " 3". A null result from the dropdown is dropped, so the caller only
        // ever receives a real number.
        GenericListDropdownMenu(
            modifier = Modifier
                .clip(MaterialTheme.shapes.medium)
                .border(
                    width = 1.dp,
                    color = selectorsColor,
                    shape = MaterialTheme.shapes.medium,
                )
                .background(color = selectorsBackgroundColor),
            color = selectorsColor,
            selected = selectedAnalysisNumber,
            items = analysisNumbers,
            itemContent = { number -> "${stringResource(Res.string.analysis_text)} $number" },
            onItemSelected = {
                it?.let { number ->
                    onSelectedAnalysisChanged(number)
                }
            },
        )

        InpTooltipView(text = stringResource(Res.string.delete_selected_analysis_chart)) {
            // Remembering the interaction source keeps the same instance across recompositions.
            val interactionSource = remember { MutableInteractionSource() }
            // With indication set to null, a click gives no visual ripple.
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = null,
                modifier = Modifier.clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = {
                        selectedAnalysisNumber?.let {
                            // Deletion is requested for the currently selected number, not for any
                            // other item in the list.
                            onDeleteAnalysisRequest(it)
                        }
                    },
                ),
            )
        }
    }
}
