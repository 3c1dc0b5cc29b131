/*
 * Renders one grid item as a filter chip. Its label composable receives the current filters and
 * the change callback, so any filter editing is left to PatientProfileFilterChipLabel. The three
 * constructor values are captured when the item is built, so the label sees a changed filter list
 * only after a new instance is made with it.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.unit.dp
import vet.inpulse.app.registration.viewModels.records.RecordFilter
import vet.inpulse.app.shared.views.InpFilterChipView

/**
 * Grid item with a single unselected filter chip whose label is built from
 * the current patient exam filters, outlined with the onSurface color.
 */
private class PatientProfileFilterChipsItem(
    private val columnScope: ColumnScope,
    private val patientExamsFilters: List<RecordFilter>,
    private val onPatientExamsFiltersChanged: (List<RecordFilter>) -> Unit,
) : Function3<LazyStaggeredGridItemScope, Composer?, Int, Unit> {
    @Composable
    override fun invoke(
        item: LazyStaggeredGridItemScope,
        composer: Composer?,
        changed: Int,
    ) {
        // The chip is always unselected, whatever filters are active, and no onClick is passed, so
        // any interaction comes from the label.
        InpFilterChipView(
            selected = false,
            label = {
                PatientProfileFilterChipLabel(
                    columnScope = columnScope,
                    patientExamsFilters = patientExamsFilters,
                    onPatientExamsFiltersChanged = onPatientExamsFiltersChanged
                )
            },
            leadingIcon = `ComposableSingletons$PatientProfileViewKt`.`lambda$135510179`,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface)
        )
    }
}
