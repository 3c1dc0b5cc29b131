/*
 * Renders one filter chip for a record type and toggles that type's RecordFilter.Type in the
 * caller's filter set. The chip's selected state is read from the same set, so the caller must
 * pass the new set back in for the chip to update.
 */
package vet.inpulse.app.registration.views.records

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import vet.inpulse.app.registration.viewModels.records.RecordFilter
import vet.inpulse.app.shared.views.InpFilterChipView
import vet.inpulse.core.models.model.RecordType

@Composable
fun RecordTypeFilterItem(
    recordType: RecordType,
    filters: Set<RecordFilter>,
    onFiltersChanged: (Set<RecordFilter>) -> Unit,
    getTypeName: (RecordType) -> String
) {
    val isSelected = filters.any { it is RecordFilter.Type && it.type == recordType }
    val chipDefaults = recordType.chipsDefaults
    // The lambda is rebuilt whenever the set, the callback or the type changes, so a click never
    // toggles against an outdated set.
    val onClick = remember(filters, onFiltersChanged, recordType) {
        {
            // Toggles the filter for this record type
            val typeFilters = filters.filter { it is RecordFilter.Type && it.type == recordType }
            // Every matching Type entry is removed at once; for example, {Type(A), X} becomes {X},
            // and {X} becomes {X, Type(A)}.
            onFiltersChanged(
                if (typeFilters.isEmpty()) filters + RecordFilter.Type(recordType)
                else filters - typeFilters.toSet()
            )
        }
    }
    InpFilterChipView(
        label = { Text(getTypeName(recordType)) },
        isSelected = isSelected,
        color = chipDefaults.containerColor,
        contentColor = chipDefaults.contentColor,
        leadingIcon = chipDefaults.icon,
        onClick = onClick,
        border = chipDefaults.border(true)
    )
}
