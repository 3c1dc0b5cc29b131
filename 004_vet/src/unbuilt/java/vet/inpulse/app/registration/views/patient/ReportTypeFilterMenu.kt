/*
 * Renders a full-width dropdown that sets the report-type part of the record filters, following
 * the same pattern as the date-range menu. The current report-type entry is read from the filter
 * list to mark the selection, and ALL is used when none exists. On a pick, the parent receives a
 * fresh list with every earlier report-type entry dropped and one new entry appended. The parent
 * owns the list and must feed the updated one back in for the selection to change on screen.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import vet.inpulse.app.registration.viewModels.records.RecordFilter
import vet.inpulse.app.registration.viewModels.records.RecordFilterWithReportType
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu

class ReportTypeFilterMenu(
    private val columnScope: ColumnScope,
    private val patientExamsFilters: List<RecordFilter>,
    private val onPatientExamsFiltersChanged: (List<RecordFilter>) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val textColor = MaterialTheme.colorScheme.onSurfaceVariant
        val modifier = Modifier.fillMaxWidth()
        // Weight only exists inside a ColumnScope, so the label modifier is built within the scope
        // passed at construction.
        val modifier2 = with(columnScope) { Modifier.weight(1f) }

        val options = RecordFilterWithReportType.entries
        // If several report-type entries exist, the first is shown. For example, [DateRange(d),
        // WithReport(r1), WithReport(r2)] selects r1.
        val selectedOption =
            if (patientExamsFilters.any { it is RecordFilter.WithReport })
                (patientExamsFilters.filterIsInstance<RecordFilter.WithReport>()
                    .firstOrNull()?.withReportType ?: RecordFilterWithReportType.ALL)
            else RecordFilterWithReportType.ALL
        // The callback is remembered against both the callback and the list, so each change
        // rebuilds it over current data. Picking r3 from [DateRange(d), WithReport(r1)] sends
        // [DateRange(d), WithReport(r3)]: other entries keep their order and the new entry goes
        // last.
        val onSelectionChanged = remember(onPatientExamsFiltersChanged, patientExamsFilters) {
            { withReportType: RecordFilterWithReportType ->
                onPatientExamsFiltersChanged(
                    patientExamsFilters.filter { it !is RecordFilter.WithReport } +
                            RecordFilter.WithReport(withReportType)
                )
            }
        }

        GenericListDropdownMenu(
            modifier = modifier,
            selectionLabelModifier = modifier2,
            textColor = textColor,
            selectedOption = selectedOption,
            options = options,
            optionLabelComposable = ReportTypeFilterLabel,
            onSelectionChanged = onSelectionChanged
        )
    }
}
