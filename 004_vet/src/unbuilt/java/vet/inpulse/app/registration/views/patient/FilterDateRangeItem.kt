/*
 * Renders a date-range filter chip as a lazy staggered grid item. The chip holds a dropdown of
 * every PatientFilterDateRange entry. The current choice comes from the shared filter set, and a
 * new choice is sent back through onFiltersChanged as a whole new set.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.registration.viewModels.patients.PatientFilter
import vet.inpulse.app.registration.viewModels.patients.PatientFilterDateRange
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu
import vet.inpulse.app.shared.views.InpFilterChipView

/**
 * The ColumnScope is captured from the enclosing column because Modifier.weight can only be built
 * inside that scope.
 */
class FilterDateRangeItem(
    private val columnScope: ColumnScope,
    private val filters: Set<PatientFilter>,
    private val onFiltersChanged: (Set<PatientFilter>) -> Unit
) : @Composable LazyStaggeredGridItemScope.() -> Unit {
    /**
     * The selection is the first DateRange filter found in the set, or ALL if there is none.
     * Picking an option removes every DateRange filter, keeps all other filters and adds the new
     * one. The set therefore never holds two date ranges after a pick.
     */
    @Composable
    override fun invoke(itemScope: LazyStaggeredGridItemScope) {
        // The callback is remembered with filters as a key, so it is rebuilt whenever the set
        // changes. A stale callback would rebuild from an old set and drop newer filters.
        InpFilterChipView(
            leadingIcon = {
                Icon(Icons.Default.DateRange, contentDescription = null)
            },
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface),
            content = {
                GenericListDropdownMenu(
                    modifier = Modifier.fillMaxWidth(),
                    modifier2 = columnScope.run { Modifier.weight(1f) },
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    options = PatientFilterDateRange.entries,
                    selected = filters.find { it is PatientFilter.DateRange }
                        ?.let { it as PatientFilter.DateRange }?.dateRange
                        ?: PatientFilterDateRange.ALL,
                    optionContent = { option: PatientFilterDateRange ->
                        Text(option.toString())
                    },
                    // Replaces any existing date range filter with the selected one
                    onOptionSelected = remember(onFiltersChanged, filters) {
                        { it: PatientFilterDateRange ->
                            onFiltersChanged(
                                filters.filter { it !is PatientFilter.DateRange }.toSet()
                                        + PatientFilter.DateRange(it)
                            )
                        }
                    }
                )
            }
        )
    }
}
