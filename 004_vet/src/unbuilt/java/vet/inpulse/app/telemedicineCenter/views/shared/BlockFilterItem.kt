/*
 * Renders a filter chip whose dropdown picks the block-status filter for telemedicine items and
 * reports a rebuilt filter set to the caller. The shown selection comes from the first
 * TelemedicineFilter.Blocked in filters, or ALL when there is none. Picking an option strips every
 * Blocked entry, adds one back unless ALL was chosen, and passes the new set to onFiltersChanged.
 * The parent ColumnScope is kept so the dropdown can take a weight inside that column.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.telemedicine.data.TelemedicineBlockFilter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.views.GenericListDropdownMenu
import vet.inpulse.app.shared.views.InpFilterChipView

/**
 * filters is only read here: each change leaves as a fresh set through onFiltersChanged, and the
 * shown value moves only when a new set comes in.
 */
class BlockFilterItem(
    private val column: ColumnScope,
    private val filters: Set<TelemedicineFilter>,
    private val onFiltersChanged: (Set<TelemedicineFilter>) -> Unit,
) {

    @Composable
    operator fun invoke(item: LazyStaggeredGridItemScope) {
        InpFilterChipView(
            {
                // columnModifierScope is built inside column because Modifier.weight exists only
                // within ColumnScope.
                GenericListDropdownMenu(
                    modifier = Modifier.fillMaxWidth(),
                    columnModifierScope = with(column) { Modifier.weight(1f) },
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    value = filters.filterIsInstance<TelemedicineFilter.Blocked>().firstOrNull()?.blockStatus ?: TelemedicineBlockFilter.ALL,
                    values = TelemedicineBlockFilter.entries,
                    optionToString = { stringResource(it.title) },
                    onOptionChanged = remember(filters, onFiltersChanged) { { blockStatus: TelemedicineBlockFilter ->
                        val newFilters = filters.filterNot { it is TelemedicineFilter.Blocked }.toMutableSet()
                        // ALL means no blocked filter is applied
                        if (blockStatus != TelemedicineBlockFilter.ALL) {
                            // For example, with filters {Canceled(c), Blocked(a)}, picking b gives
                            // {Canceled(c), Blocked(b)}, and picking ALL gives {Canceled(c)}.
                            newFilters.add(TelemedicineFilter.Blocked(blockStatus))
                        }
                        // remember is keyed on filters and onFiltersChanged, so the lambda is
                        // rebuilt when either changes and never works from an old set.
                        onFiltersChanged(newFilters)
                    }},
                )
            },
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
            border = BorderStroke(width = 1.dp, color = MaterialTheme.colorScheme.onSurface),
        )
    }
}
