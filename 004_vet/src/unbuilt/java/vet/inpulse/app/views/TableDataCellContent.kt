/*
 * Draws one header-styled table cell that shows an ECG lead's display name between two
 * grid-colored vertical dividers. The class is itself the composable cell lambda the table calls,
 * and the cell argument is never read.
 */
package vet.inpulse.app.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import vet.inpulse.app.shared.utils.displayName
import vet.inpulse.app.views.datatable.TableCellScope
import vet.inpulse.core.models.model.EcgLead

/**
 * Colors and lead are fixed at construction, but useCabrera is held as State so the label can
 * change without a new instance.
 */
private class TableDataCellContent(
	private val tableHeaderColor: Color,
	private val gridColor: Color,
	private val lead: EcgLead,
	private val tableHeaderContentColor: Color,
	private val useCabrera: State<Boolean>
) : @Composable TableCellScope.() -> Unit {
	@Composable
	override fun invoke(cell: TableCellScope) {
		Row(
			modifier = Modifier
				.fillMaxSize()
				.background(tableHeaderColor),
			horizontalArrangement = Arrangement.Start,
			verticalAlignment = Alignment.CenterVertically,
		) {
			VerticalDivider(color = gridColor)
			Text(
				text = lead.displayName(useCabrera.value),
				modifier = Modifier.weight(1f),
				color = tableHeaderContentColor,
				textAlign = TextAlign.Center,
				style = MaterialTheme.typography.labelSmall,
			)
			VerticalDivider(color = gridColor)
		}
	}
}
