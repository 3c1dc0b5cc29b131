/*
 * Renders the lazy-list entry at an index as a filter chip for one analysis number, highlighted
 * when that number equals the selected one. The entry is cast to Int. Its colours and label follow
 * from whether it is selected, and a click passes that number back through the request callback.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.analysis_text
import zalnenex.app.generated.resources.average_text

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.views.InpFilterChipView

/**
 * Lazy list item content showing one analysis as a filter chip; analysis 0 is the average.
 */
internal class AnalysisChipItem(
    private val items: List<Any>,
    private val selectedAnalysis: Int?,
    private val onSelectAnalysisRequest: (Int) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {

    @Composable
    override fun invoke(
        item: LazyItemScope,
        index: Int
    ) {
        // Each entry must be an Int; any other type throws ClassCastException here.
        val currentAnalysis = items[index] as Int

        // A null selection leaves every chip unselected, including analysis 0.
        val selected = selectedAnalysis != null && currentAnalysis == selectedAnalysis
        val containerColor = if (selected) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.surfaceVariant
        }
        val labelColor = if (selected) {
            MaterialTheme.colorScheme.onPrimary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }
        // Example: 0 shows the average text, while 3 shows the analysis text followed by " 3".
        val label = if (currentAnalysis == 0) {
            stringResource(Res.string.average_text)
        } else {
            stringResource(Res.string.analysis_text) + " $currentAnalysis"
        }

        // The background gives the same result as containerColor in both cases. The border also
        // uses containerColor, so a selected chip gets a primary border. The click lambda is
        // remembered per callback and analysis number, so it is rebuilt only when either of them
        // changes.
        InpFilterChipView(
            modifier = Modifier
                .clip(MaterialTheme.shapes.small)
                .background(
                    if (selected) containerColor else MaterialTheme.colorScheme.surfaceVariant
                ),
            selected = selected,
            onClick = remember(onSelectAnalysisRequest, currentAnalysis) {
                { onSelectAnalysisRequest(currentAnalysis) }
            },
            label = { ChipLabel(label) },
            border = BorderStroke(1.dp, containerColor),
            selectedLabelColor = labelColor,
            selectedContainerColor = containerColor,
            leadingIcon = {
                ChipIcon(
                    selected = selected,
                    color = labelColor
                )
            }
        )
    }
}
