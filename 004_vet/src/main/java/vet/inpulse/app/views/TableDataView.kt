/*
 * Draws a grid of ECG report parameters out of Compose rows and dividers. A header row holds the
 * lead names, then each parameter type gets one row, whose cells come from each lead's parameter
 * list at that row's index. Every cell is a TableDataCell, which picks its background from two
 * flags: whether the parameter is suggested on lead D2, and whether it is a marked favorite. Only
 * the suggested colour is animated. Lead names follow the Cabrera setting read from the injected
 * AppPreferences, so toggling that setting recomposes the header.
 */
package vet.inpulse.app.views

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.koin.compose.koinInject
import vet.inpulse.app.shared.analysis.ecg.data.EcgReportParameterTableData
import vet.inpulse.app.shared.analysis.ecg.data.getTitle
import vet.inpulse.app.shared.analysis.ecg.data.isSuggested
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.displayName
import vet.inpulse.app.theme.favoriteParameterColor
import vet.inpulse.app.theme.suggestedParameterColor
import vet.inpulse.core.models.model.EcgLead

/**
 * Table of report parameters: one column per lead of [tableData], one row per parameter type, in
 * the order of the first lead's parameters. A value cell shows the measured value; a favorite cell
 * shows a check mark when the parameter is a favorite. Suggested parameters are highlighted on lead
 * D2. A click on a cell hands its lead and parameter to [onItemClicked]; with [touchable] the cell
 * also shows the press feedback. The measured width of the table, in pixels, goes to
 * [onSizeChanged].
 */
@Composable
fun <T : EcgReportParameterTableData.Parameter> TableDataView(
    touchable: Boolean,
    tableData: List<EcgReportParameterTableData<T>>,
    onItemClicked: (EcgLead, T) -> Unit,
    onSizeChanged: (Float) -> Unit,
) {
    // collectAsState subscribes to the preference flow, so a change of the Cabrera setting
    // recomposes the table with the other lead names. AppPreferences must be registered with Koin
    // for koinInject to find it.
    val useCabrera by koinInject<AppPreferences>().useCabreraSystem.collectAsState()
    // Theme colours are read at composition, so a theme change recolours the grid and header on
    // the next recomposition.
    val gridColor = MaterialTheme.colorScheme.outlineVariant
    val tableHeaderColor = MaterialTheme.colorScheme.primaryContainer
    val tableHeaderContentColor = MaterialTheme.colorScheme.onPrimaryContainer
    // Row types come only from the first lead. An empty tableData gives a header with no lead
    // columns and no rows, and parameters that a later lead holds past the first lead's count are
    // never shown.
    val parameterTypes = tableData.firstOrNull()?.parameters?.map { it.type } ?: emptyList()

    // IntrinsicSize.Max sizes the column to its widest row. onSizeChanged sits after the padding,
    // so the width it reports leaves out the 8 dp on each side.
    Column(
        modifier = Modifier
            .width(IntrinsicSize.Max)
            .padding(horizontal = 8.dp)
            .onSizeChanged { onSizeChanged(it.width.toFloat()) },
    ) {
        // IntrinsicSize.Min makes the row only as tall as its tallest child, and the
        // VerticalDividers then fill that height. Without it they would stretch to the full
        // available height.
        Row(
            modifier = Modifier.height(IntrinsicSize.Min).background(tableHeaderColor),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The corner above the parameter names stays empty.
            Box(Modifier.width(40.dp))
            // Headers follow tableData order, and each body row loops over tableData in the same
            // order, so header i stands above column i of every row.
            tableData.forEach { leadData ->
                VerticalDivider(color = gridColor)
                // The 45 dp minimum is the same one the value cells and the empty placeholders
                // use.
                Text(
                    text = leadData.ecgLead.displayName(useCabrera),
                    modifier = Modifier.widthIn(min = 45.dp).padding(vertical = 4.dp),
                    color = tableHeaderContentColor,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // This closing divider draws the right edge of the last lead column.
            VerticalDivider(color = gridColor)
        }
        // Separates the header row from the first parameter row.
        HorizontalDivider(color = gridColor)
        // Cells are matched by position: row i shows element i of every lead's list, whatever its
        // type. Every lead's list must therefore follow the first lead's order for a row to show a
        // single parameter.
        parameterTypes.forEachIndexed { row, type ->
            Row(
                modifier = Modifier.height(IntrinsicSize.Min),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Titles get a 40 dp minimum, the same width as the empty corner of the header.
                Text(
                    text = type.getTitle(),
                    modifier = Modifier.widthIn(min = 40.dp).padding(horizontal = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                )
                // One cell per lead, each preceded by its divider, in the same order as the
                // header.
                tableData.forEach { leadData ->
                    VerticalDivider(color = gridColor)
                    // A lead with fewer parameters than the first gets an empty 45 dp box in this
                    // row, so the dividers after it keep their column.
                    leadData.parameters.getOrNull(row)?.let { parameter ->
                        TableDataCell(
                            parameter = parameter,
                            lead = leadData.ecgLead,
                            touchable = touchable,
                            onClick = { onItemClicked(leadData.ecgLead, parameter) },
                        )
                    } ?: Box(Modifier.widthIn(min = 45.dp))
                }
                // Right edge of the row, matching the closing divider of the header.
                VerticalDivider(color = gridColor)
            }
            // Every row, including the last, is closed by a horizontal rule.
            HorizontalDivider(color = gridColor)
        }
    }
}

/**
 * A suggested type counts only on lead D2. There it takes the suggested colour and black text, and
 * any favorite check is hidden. On other leads, a Favorite with favorite set gets the favorite
 * colour and the check. For example, a favorite parameter of a suggested type shows the check on
 * D1, but on D2 it shows the suggested colour and no check. The favorite colour switches at once,
 * without animation.
 */
@Composable
private fun TableDataCell(
    parameter: EcgReportParameterTableData.Parameter,
    lead: EcgLead,
    touchable: Boolean,
    onClick: () -> Unit,
) {
    // Suggested parameters are only highlighted on lead D2
    val isSuggestedLead = parameter.type.isSuggested() && lead == EcgLead.D2
    // animateColorAsState starts at the first target and runs a 500 ms tween each time
    // isSuggestedLead changes.
    val backgroundColor by animateColorAsState(
        targetValue = if (isSuggestedLead) suggestedParameterColor else MaterialTheme.colorScheme.surface,
        animationSpec = tween(500, easing = FastOutSlowInEasing),
    )
    // Text on the suggested colour is black whatever the theme; other cells use the theme's
    // onSurface.
    val contentColor by animateColorAsState(
        targetValue = if (isSuggestedLead) Color.Black else MaterialTheme.colorScheme.onSurface,
        animationSpec = tween(500, easing = FastOutSlowInEasing),
    )
    // Remembered so that the same source survives recompositions. clickable takes it explicitly
    // because the indication may be null.
    val interactionSource = remember { MutableInteractionSource() }

    // fillMaxHeight takes the row height fixed by IntrinsicSize.Min, so every cell in a row has
    // the same height as its dividers.
    Box(
        modifier = Modifier
            .fillMaxHeight()
            .widthIn(min = 45.dp)
            .background(
                if (parameter is EcgReportParameterTableData.Parameter.Favorite && parameter.favorite && !isSuggestedLead) {
                    favoriteParameterColor
                } else {
                    backgroundColor
                }
            )
            .clickable(
                interactionSource = interactionSource,
                indication = if (touchable) LocalIndication.current else null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A Value shows its text. A Favorite without the check leaves the cell empty, but it is
        // still clickable.
        when (parameter) {
            is EcgReportParameterTableData.Parameter.Value -> Text(
                text = parameter.value,
                modifier = Modifier.padding(4.dp),
                color = contentColor,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )

            is EcgReportParameterTableData.Parameter.Favorite -> if (parameter.favorite && !isSuggestedLead) {
                // contentDescription is null, so accessibility services get no label for the check
                // mark.
                Icon(
                    modifier = Modifier.size(18.dp),
                    imageVector = Icons.Default.Done,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
