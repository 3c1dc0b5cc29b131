/*
 * Shows a chip whose label is a dropdown of all RecordFilterDateRange entries. The dropdown's
 * current choice is the first RecordFilter.DateRange in filters, or ALL when there is none.
 * Picking an entry strips every existing DateRange filter, adds the new one and hands the result
 * to onFiltersChanged, so the set then holds exactly one date range. The class is built with the
 * enclosing column scope and the filter state, then called like a composable.
 */
package vet.inpulse.app.registration.views.records

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import vet.inpulse.app.registration.viewModels.records.RecordFilter
import vet.inpulse.app.registration.viewModels.records.RecordFilterDateRange
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu
import vet.inpulse.app.shared.views.InpFilterChipView

/**
 * thisColumn is kept so the dropdown items can use ColumnScope.weight, which can only be reached
 * inside that scope.
 */
internal class DateRangeFilterItem(
    private val thisColumn: ColumnScope,
    private val filters: Set<RecordFilter>,
    private val onFiltersChanged: (Set<RecordFilter>) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyStaggeredGridItemScope) {
        // The chip gets no selected state and always draws a fixed 1 dp onSurface border; for
        // example, with {DateRange(ALL), Type(X)}, picking entry r yields {Type(X), DateRange(r)}.
        InpFilterChipView(
            label = {
                GenericListDropdownMenu(
                    modifier = Modifier.fillMaxWidth(),
                    itemsModifier = with(thisColumn) { Modifier.weight(1f) },
                    iconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    selectedItem = filters.firstOrNull { it is RecordFilter.DateRange }
                        ?.let { it as? RecordFilter.DateRange }
                        ?.dateRange
                        ?: RecordFilterDateRange.ALL,
                    items = RecordFilterDateRange.entries,
                    itemLabel = {
                        it.getLabel()
                    },
                    onItemClick = { dateRange ->
                        onFiltersChanged(filters.filterNot { it is RecordFilter.DateRange }
                            .toSet() + RecordFilter.DateRange(
                            dateRange
                        ))
                    }
                )
            },
            leadingIcon = { Icon(Icons.Default.DateRange, contentDescription = null) },
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface),
        )
    }
}
