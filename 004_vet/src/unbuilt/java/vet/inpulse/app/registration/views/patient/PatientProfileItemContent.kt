/*
 * Renders one filter chip per record type in a staggered grid. A chip shows as selected when the
 * filter list holds a type filter for its type. Colors, icon and border come from getChipsDefaults
 * for that type. A click passes the current filters, the callback and the type to
 * PatientProfileFilterChipClick, which builds the new filter list. items must hold a RecordType at
 * every index the grid requests.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import vet.inpulse.app.registration.viewModels.records.RecordFilter
import vet.inpulse.app.registration.views.records.getChipsDefaults
import vet.inpulse.app.shared.views.InpFilterChipView
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.repository.StringsRepository

class PatientProfileItemContent(private val items: List<Any?>, private val patientExamsFilters: List<RecordFilter>, private val onPatientExamsFiltersChanged: (List<RecordFilter>) -> Unit, private val stringsRepository: StringsRepository) : Function4<LazyStaggeredGridItemScope, Int, Composer?, Int, Unit> {
    @Composable
    override fun invoke(
        item: LazyStaggeredGridItemScope,
        index: Int,
        composer: Composer?,
        changed: Int
    ) {
        // The cast throws ClassCastException if the entry at index is not a RecordType.
        val type = items[index] as RecordType
        // Only RecordFilter.Type entries count here, so other filter kinds never mark a chip
        // selected.
        val selected = patientExamsFilters.find { it is RecordFilter.Type && it.type == type } != null
        val defaults = getChipsDefaults(type)
        val border = defaults.border(true)
        InpFilterChipView(
            selected = selected,
            label = {
                PatientProfileFilterChipIcon(
                    stringsRepository = stringsRepository,
                    type = type
                )
            },
            onClick = remember(
                patientExamsFilters,
                onPatientExamsFiltersChanged,
                type.ordinal
            ) {
                {
                    // The enclosing remember is keyed on the filters, the callback and the type
                    // ordinal, so a new filter list yields a fresh click lambda rather than one
                    // holding the old list.
                    PatientProfileFilterChipClick(
                        patientExamsFilters = patientExamsFilters,
                        onPatientExamsFiltersChanged = onPatientExamsFiltersChanged,
                        type = type
                    )
                }
            },
            containerColor = defaults.containerColor,
            contentColor = defaults.contentColor,
            leadingIcon = defaults.icon,
            border = border
        )
    }
}
