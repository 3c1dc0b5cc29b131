/*
 * Renders one cell of an ECG report parameter table, for one parameter on one lead, as a
 * composable function object that the data table invokes with its cell scope. The cell animates
 * its background and content colors according to whether the parameter is suggested on lead D2. It
 * then draws either the parameter's value as centered text or a favorite check mark, followed by a
 * vertical grid divider. Clicking anywhere in the cell passes the lead and parameter to the
 * callback.
 */
package vet.inpulse.app.views

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.analysis.ecg.data.isSuggested
import vet.inpulse.app.shared.analysis.ecg.data.EcgReportParameterTableData
import vet.inpulse.app.views.datatable.TableCellScope
import vet.inpulse.core.models.model.EcgLead

/**
 * Implements the composable function type that takes the table's cell scope as receiver, so an
 * instance can be passed wherever the table expects cell content; all colors and the click
 * callback are fixed at construction.
 */
class TableDataViewCellContent(
    private val parameter: EcgReportParameterTableData.Parameter,
    private val lead: EcgLead,
    private val suggestedBackgroundColor: Color,
    private val suggestedContentColor: Color,
    private val onItemClicked: (EcgLead, EcgReportParameterTableData.Parameter) -> Unit,
    private val gridColor: Color,
    private val favoriteBackgroundColor: Color,
    private val favoriteContentColor: Color
) : @Composable TableCellScope.() -> Unit {

    @Composable
    override operator fun invoke(cellScope: TableCellScope) {
        // Suggested parameters are only highlighted on lead D2
        val isSuggestedLead = isSuggested(parameter.type) && lead == EcgLead.D2

        // Both colors tween for 500 ms with fast-out-slow-in easing whenever the suggested state
        // changes between recompositions; outside that state they fall back to the theme's surface
        // and onSurface colors.
        val backgroundColor by animateColorAsState(
            targetValue = if (isSuggestedLead) suggestedBackgroundColor else MaterialTheme.colorScheme.surface,
            animationSpec = tween(500, easing = FastOutSlowInEasing)
        )

        val contentColor by animateColorAsState(
            targetValue = if (isSuggestedLead) suggestedContentColor else MaterialTheme.colorScheme.onSurface,
            animationSpec = tween(500, easing = FastOutSlowInEasing)
        )

        // Because background is applied before clickable, the animated fill covers the whole
        // clickable area of the cell.
        Row(
            modifier = Modifier.fillMaxSize()
                .background(backgroundColor)
                .clickable { onItemClicked.invoke(lead, parameter) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            when (parameter) {
                is EcgReportParameterTableData.Parameter.Value -> {
                    // Weight 1 makes the text take the row width left over after the divider,
                    // never narrower than 45 dp, while the row centers it vertically.
                    androidx.compose.material3.Text(
                        modifier = Modifier.weight(weight = 1f)
                            .widthIn(min = 45.dp),
                        color = contentColor,
                        text = parameter.value,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                is EcgReportParameterTableData.Parameter.Favorite -> {
                    Box(
                        modifier = Modifier
                            .fillMaxHeight()
                            .weight(weight = 1F)
                            .let {
                                // The favorite fill is skipped on suggested D2 cells so it does
                                // not hide the suggested colors; for example, a favorite,
                                // suggested parameter shows only the suggested background on D2,
                                // but the favorite fill and check mark on any other lead.
                                if (parameter.favorite && !isSuggestedLead) {
                                    it.background(favoriteBackgroundColor)
                                } else {
                                    it
                                }
                            }
                            .widthIn(min = 45.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // This uses the same condition as the fill above, so the check mark
                        // appears exactly when the favorite background does.
                        if (parameter.favorite && !isSuggestedLead) {
                            Icon(
                                modifier = Modifier.size(18.dp),
                                imageVector = Icons.Default.Done,
                                contentDescription = null,
                                tint = favoriteContentColor
                            )
                        } else {
                            // A full-size spacer keeps the box at its weighted width and full
                            // height when no icon is shown, so these cells size like cells that
                            // show the icon.
                            Spacer(modifier = Modifier.fillMaxSize())
                        }
                    }
                }
            }
            // The divider comes after the content inside the row, giving each cell a right-edge
            // grid line in gridColor.
            VerticalDivider(
                color = gridColor
            )
        }
    }
}
