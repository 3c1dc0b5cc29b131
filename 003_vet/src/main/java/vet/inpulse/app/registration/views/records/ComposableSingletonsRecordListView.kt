/*
 * Provides reusable composable lambdas for the record list. There are two 18dp icons tinted
 * onSurfaceVariant, a calendar and a PDF file, and a small-text clear-filters label. Strings come
 * from generated resource accessors and are resolved by stringResource during composition, so they
 * follow the current locale. Both icons use the same report export description string.
 */
package vet.inpulse.app.registration.views.records

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.FilePdf

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.clear_filters
import zalnenex.app.generated.resources.report_export_icon_description

import org.jetbrains.compose.resources.stringResource

/**
 * Singleton lambdas for RecordListView
 */
internal object ComposableSingletonsRecordListView {
	/**
	 * This icon reuses the report export description, so screen readers announce it with the same
	 * words as the PDF icon.
	 */
	val calendarIcon: @Composable () -> Unit = {
		Icon(
			imageVector = Icons.Default.CalendarMonth,
			contentDescription = stringResource(Res.string.report_export_icon_description),
			modifier = Modifier.size(size = 18.dp),
			tint = MaterialTheme.colorScheme.onSurfaceVariant,
		)
	}

	val filePdfIcon: @Composable () -> Unit = {
		Icon(
			imageVector = FontAwesomeIcons.Solid.FilePdf,
			contentDescription = stringResource(Res.string.report_export_icon_description),
			modifier = Modifier.size(size = 18.dp),
			tint = MaterialTheme.colorScheme.onSurfaceVariant,
		)
	}

	/**
	 * The RowScope receiver restricts this label to Row content slots, such as a button's content.
	 */
	val clearFiltersText: @Composable RowScope.() -> Unit = {
		Text(
			text = stringResource(Res.string.clear_filters),
			style = MaterialTheme.typography.bodySmall,
		)
	}
}
