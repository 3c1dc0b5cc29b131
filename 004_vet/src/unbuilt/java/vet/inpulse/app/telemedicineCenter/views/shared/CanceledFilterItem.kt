/*
 * Shows a dropdown for the canceled-status filter that works like the block filter chip, but
 * without the chip wrapper. The current value is the blockStatus of the first
 * TelemedicineFilter.Canceled in filters, or ALL when none exists. A pick removes every Canceled
 * entry, adds one back for any status but ALL, and hands the resulting set to onFiltersChanged.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.telemedicine.data.TelemedicineCanceledFilter
import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.views.GenericListDropdownMenu

/**
 * The column is held only so the dropdown can be weighted inside it.
 */
class CanceledFilterItem(
    private val column: ColumnScope,
    private val filters: Set<TelemedicineFilter>,
    private val onFiltersChanged: (Set<TelemedicineFilter>) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Other filter types in filters pass through each change untouched.
        GenericListDropdownMenu(
            modifier = Modifier.fillMaxWidth(),
            columnModifierScope = with(column) { Modifier.weight(1f) },
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            value =
                filters
                    .filterIsInstance<TelemedicineFilter.Canceled>()
                    .firstOrNull()
                    ?.blockStatus
                    ?: TelemedicineCanceledFilter.ALL,
            values = TelemedicineCanceledFilter.entries,
            optionToString = { stringResource(it.title) },
            onOptionChanged =
                remember(filters, onFiltersChanged) {
                    { status: TelemedicineCanceledFilter ->
                        val newFilters =
                            filters.filterNot { it is TelemedicineFilter.Canceled }.toMutableSet()
                        // ALL means no canceled filter is applied
                        if (status != TelemedicineCanceledFilter.ALL) {
                            // At most one Canceled entry stays after a change, even if the
                            // incoming set held several.
                            newFilters.add(TelemedicineFilter.Canceled(status))
                        }
                        // The set is rebuilt from the filters captured by remember, which matches
                        // the latest input because filters is a key.
                        onFiltersChanged(newFilters)
                    }
                },
        )
    }
}
