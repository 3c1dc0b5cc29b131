/*
 * Supplies one item for a lazy staggered grid: a bordered filter chip with a drop-down arrow whose
 * menu chooses the report-type filter. It stores nothing of its own and forwards the column scope,
 * the current filter list and the change callback straight into the report-type menu. The chip
 * therefore reflects whatever list the parent supplied most recently.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import vet.inpulse.app.registration.viewModels.records.RecordFilter
import vet.inpulse.app.shared.views.InpFilterChipView

class ReportTypeFilterItem(
    private val columnScope: ColumnScope,
    private val patientExamsFilters: List<RecordFilter>,
    private val onPatientExamsFiltersChanged: (List<RecordFilter>) -> Unit,
) : @Composable LazyStaggeredGridItemScope.() -> Unit {

    @Composable
    override fun invoke(itemScope: LazyStaggeredGridItemScope) {
        // A new menu object is built on each recomposition, so the chip's menu always carries the
        // latest filters and callback.
        InpFilterChipView(
            selectionMenuContent = ReportTypeFilterMenu(
                columnScope,
                patientExamsFilters,
                onPatientExamsFiltersChanged
            ),
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface)
        )
    }
}
