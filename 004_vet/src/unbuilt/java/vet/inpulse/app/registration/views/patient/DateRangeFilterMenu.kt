/*
 * Renders a full-width dropdown that sets the date-range part of the record filters. It reads the
 * current date-range entry from the given filter list to show as the selection. When the user
 * picks an option, it hands the parent a new list in which every old date-range entry is replaced
 * by a single new one. The parent owns the list and must pass the updated one back in, because
 * this menu keeps no copy of its own.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import vet.inpulse.app.registration.viewModels.records.RecordFilter
import vet.inpulse.app.registration.viewModels.records.RecordFilterDateRange
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu

class DateRangeFilterMenu(
    private val columnScope: ColumnScope,
    private val patientExamsFilters: List<RecordFilter>,
    private val onPatientExamsFiltersChanged: (List<RecordFilter>) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val textColor = MaterialTheme.colorScheme.onSurfaceVariant
        val modifier = Modifier.fillMaxWidth()
        // Weight is only available inside a ColumnScope, so the selection label's modifier is
        // built with the scope captured at construction.
        val modifier2 = with(columnScope) { Modifier.weight(1f) }

        val options = RecordFilterDateRange.entries
        // The result is ALL when the list has no date-range entry. When there are several, the
        // first one wins: [DateRange(a), DateRange(b)] selects a.
        val selectedOption =
            if (patientExamsFilters.any { it is RecordFilter.DateRange })
                (patientExamsFilters.filterIsInstance<RecordFilter.DateRange>()
                    .firstOrNull()?.dateRange ?: RecordFilterDateRange.ALL)
            else RecordFilterDateRange.ALL
        // The callback is keyed on both the callback and the current list, so the lambda is
        // rebuilt when either changes. A stale list would bring back filters that were already
        // removed. For example, picking b from [WithReport(r), DateRange(a)] sends [WithReport(r),
        // DateRange(b)].
        val onSelectionChanged = remember(onPatientExamsFiltersChanged, patientExamsFilters) {
            { dateRange: RecordFilterDateRange ->
                onPatientExamsFiltersChanged(
                    patientExamsFilters.filter { it !is RecordFilter.DateRange } +
                            RecordFilter.DateRange(dateRange)
                )
            }
        }

        GenericListDropdownMenu(
            modifier = modifier,
            selectionLabelModifier = modifier2,
            textColor = textColor,
            selectedOption = selectedOption,
            options = options,
            optionLabelComposable = DateRangeFilterLabel,
            onSelectionChanged = onSelectionChanged
        )
    }

}
