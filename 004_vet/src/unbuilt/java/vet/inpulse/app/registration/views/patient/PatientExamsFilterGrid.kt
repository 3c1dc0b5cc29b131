/*
 * Shows filter chips for patient exam record types in a staggered grid, with a reset chip and a
 * select-all chip after them. No chip changes the filter list itself: each one builds a new list
 * and passes it to onPatientExamsFiltersChanged, and the caller supplies the current list.
 * PatientExamsFilterGrid is typed as a composable AnimatedVisibilityScope lambda, so it can serve
 * as content wherever that lambda type is expected.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.registration.viewModels.records.RecordFilter
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Reset chip: its own onClick does nothing and the chip is never selected, so only a tap on the
 * trailing clear icon changes the filters.
 */
@Composable
private fun PatientExamsFiltersHeader(
    scope: ColumnScope,
    patientExamsFilters: List<RecordFilter>,
    onPatientExamsFiltersChanged: (List<RecordFilter>) -> Unit
) {
    with(scope) {
        // Reset patient exams filter
        InputChip(
            selected = false,
            onClick = {},
            trailingIcon = {
                Icon(
                    imageVector = Icons.Outlined.Clear,
                    contentDescription = "Сбросить фильтр",
                    modifier = Modifier.clickable {
                        // Sends an empty list whatever the current filters are.
                        onPatientExamsFiltersChanged(emptyList())
                    }
                )
            },
            modifier = Modifier.width(170.dp),
            label = { Text("Сбросить") }
        )
    }
}

/**
 * Select-all chip. It works as a toggle between all record types except UNKNOWN and no filters.
 */
@Composable
private fun PatientExamsFiltersFooter(
    scope: ColumnScope,
    patientExamsFilters: List<RecordFilter>,
    onPatientExamsFiltersChanged: (List<RecordFilter>) -> Unit
) {
    // The chip counts as selected from the list size alone. With 5 RecordType entries, it is
    // selected when the list holds 4 filters.
    with(scope) {
        // Select all filter
        InputChip(
            selected = patientExamsFilters.size == RecordType.entries.size - 1,
            onClick = {
                onPatientExamsFiltersChanged(
                    if (patientExamsFilters.size == RecordType.entries.size - 1) {
                        // When the list is already full, a tap clears it, so a second tap undoes
                        // select-all.
                        emptyList()
                    } else {
                        // Otherwise the whole list is replaced, not merged, with one filter per
                        // type except UNKNOWN.
                        RecordType.entries.filter { it != RecordType.UNKNOWN }.map {
                            // Every generated filter starts active.
                            RecordFilter(filter = it, isActive = true)
                        }
                    }
                )
            },
            trailingIcon = {},
            modifier = Modifier.width(170.dp),
            label = { Text("Выбрать все") }
        )
    }
}

/**
 * Holds the caller's filter list, callback and strings repository for the type chips. The
 * ColumnScope is passed on to the reset and select-all chips.
 */
internal class PatientExamsFilterGrid(
    private val patientExamsFilters: List<RecordFilter>,
    private val stringsRepository: StringsRepository,
    private val onPatientExamsFiltersChanged: (List<RecordFilter>) -> Unit,
    private val columnScope: ColumnScope
) : @Composable AnimatedVisibilityScope.() -> Unit {
    @Composable
    override fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Adaptive(170.dp) fits as many columns as 170dp each allows, matching the two chips'
        // width. The height is fixed at 90dp, so extra rows scroll inside the grid.
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Adaptive(170.dp),
            modifier = Modifier
                .height(90.dp)
                .fillMaxWidth(),
            verticalItemSpacing = 8.dp,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = {
                // Patient exams chips
                val recordTypes = RecordType.entries.filter { it != RecordType.UNKNOWN }
                items(recordTypes) { recordType ->
                    RecordTypeItem(
                        recordType = recordType,
                        patientExamsFilters = patientExamsFilters,
                        onPatientExamsFiltersChanged = onPatientExamsFiltersChanged,
                        stringsRepository = stringsRepository
                    )
                }

                // Reset patient exams filter
                item { PatientExamsFiltersHeader(columnScope, patientExamsFilters, onPatientExamsFiltersChanged) }

                // Select all filter
                item { PatientExamsFiltersFooter(columnScope, patientExamsFilters, onPatientExamsFiltersChanged) }
            }
        )
    }
}
