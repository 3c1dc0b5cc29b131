/*
 * Renders a bordered filter chip whose icon slot holds a dropdown for picking one telemedicine
 * center, and rewrites the filter set when a pick is made. The current filters, the optional "all"
 * entry and the center list are fixed at construction, so the item shows changed state only when
 * it is rebuilt with new values. The chosen center goes to filtersWithTelemedicineCenter, which
 * hands a fresh set to onFiltersChanged rather than changing the captured one.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.shared.views.GenericListDropdownMenu
import vet.inpulse.app.shared.views.InpFilterChipView
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

internal class TelemedicineCenterFilterItem(
    private val columnScope: ColumnScope,
    private val filters: Set<TelemedicineFilter>,
    private val allTelemedicineCenter: IncloudTelemedicineCenterDTO?,
    private val telemedicineCenters: List<IncloudTelemedicineCenterDTO>,
    private val onFiltersChanged: (Set<TelemedicineFilter>) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope) {
        // The dropdown shows the center of the first ByTelemedicineCenter filter, or else
        // allTelemedicineCenter, which may itself be null; a null center's text is an empty
        // string. The column weight needs the stored ColumnScope.
        InpFilterChipView(
            selectedIcon = {
                GenericListDropdownMenu(
                    modifierTextField = Modifier.fillMaxWidth(),
                    modifierColumn = with(columnScope) { Modifier.weight(1f) },
                    tintColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    selectedItem = filters.filterIsInstance<TelemedicineFilter.ByTelemedicineCenter>()
                        .firstOrNull()?.telemedicineCenter
                        ?: allTelemedicineCenter,
                    items = telemedicineCenters,
                    text = { telemedicineCenter ->
                        telemedicineCenter?.name ?: ""
                    },
                    onItemSelected = { selectedCenter ->
                        filtersWithTelemedicineCenter(
                            filters,
                            allTelemedicineCenter,
                            onFiltersChanged,
                            selectedCenter
                        )
                    }
                )
            },
            label = {
                Text(" ")
            },
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface),
        )
    }

    // Replaces any center filter with the selected center; choosing the "all" entry leaves no center filter.
    private fun filtersWithTelemedicineCenter(
        filters: Set<TelemedicineFilter>,
        allTelemedicineCenter: IncloudTelemedicineCenterDTO?,
        onFiltersChanged: (Set<TelemedicineFilter>) -> Unit,
        selectedCenter: IncloudTelemedicineCenterDTO?
    ) {
        // Building a new mutable set keeps the captured filters unchanged and removes every center
        // filter, so at most one is left afterwards.
        val newFilters = filters
            .filterNot { it is TelemedicineFilter.ByTelemedicineCenter }
            .toMutableSet()
        // Example: with filters {A, center X}, picking Y gives {A, center Y}; picking the "all"
        // entry or null gives {A}.
        if (selectedCenter != null && selectedCenter != allTelemedicineCenter) {
            newFilters.add(TelemedicineFilter.ByTelemedicineCenter(selectedCenter))
        }
        onFiltersChanged(newFilters)
    }
}
