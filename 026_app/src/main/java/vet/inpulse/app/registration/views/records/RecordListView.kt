/*
 * Draws the record list and the filter panel for the registration screens, plus a preview of the
 * list. RecordListView renders the given records in an animated list, works out which row is
 * selected from an id, and collects a sync-status flow for each visible row. RecordFiltersView
 * holds no state of its own. Each chip or dropdown builds a new Set<RecordFilter> from the current
 * one, swapping out only its own kind of filter, and passes the whole set to onFiltersChanged. The
 * caller must feed that set back in through filters for the change to show.
 */
package vet.inpulse.app.registration.views.records

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.lazy.items
import org.jetbrains.compose.ui.tooling.preview.Preview
import org.jetbrains.compose.resources.stringResource

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.all
import zalnenex.app.generated.resources.clear_filters
import zalnenex.app.generated.resources.filter_by

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

import kotlin.uuid.Uuid

import test.T

import vet.inpulse.app.registration.viewModels.records.RecordFilter
import vet.inpulse.app.registration.viewModels.records.RecordFilterDateRange
import vet.inpulse.app.registration.viewModels.records.RecordFilterWithReportType
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu
import vet.inpulse.app.registration.views.shared.LazyColumnAnimatedSelected
import vet.inpulse.app.shared.utils.getKnowableSpeciesIcon
import vet.inpulse.app.shared.views.InpFilterChipView
import vet.inpulse.core.models.model.DataSyncStatus
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.model.RecordItem
import vet.inpulse.core.models.model.RecordType

/**
 * Stateless list view: the caller owns records, the selection and the in-acquisition map, and
 * clicks are only reported through onClick with the tapped item.
 */
@Composable
fun RecordListView(
    modifier: Modifier = Modifier,
    records: List<RecordItem>,
    isInAcquisition: Map<Uuid, Boolean>,
    selectedRecordId: Uuid?,
    keyword: String? = "",
    getTypeName: (RecordType) -> String,
    getSyncStatus: (record: RecordItem) -> Flow<DataSyncStatus>,
    onClick: (RecordItem) -> Unit
) {
    // indexOfFirst returns -1 when selectedRecordId is null, not in the list, or the list is
    // empty, and coerceAtLeast turns that into 0. For example, three records and an unknown id
    // give -1 and then 0, so the list scrolls to the first row even though no row is marked
    // selected.
    val selectedIndex = records.indexOfFirst { it.recordId == selectedRecordId }.coerceAtLeast(0)

    LazyColumnAnimatedSelected(
        selectedIndex = selectedIndex,
        modifier = modifier,
    ) {
        // Keying rows by recordId keeps each row's remembered state, including its sync flow, tied
        // to the record when the list reorders. Lazy list keys must be unique, so two items with
        // the same recordId are not allowed.
        items(records, key = { it.recordId }) { record ->
            // The sync status flow is collected per row, starting as Unknown until it emits.
            val syncStatus by remember(record.recordId) { getSyncStatus(record) }
                .collectAsState(initial = DataSyncStatus.Unknown)
            // The row's selected flag compares ids directly rather than using selectedIndex, so
            // the fallback index 0 never highlights the first row by itself.
            RecordItemView(
                recordItem = record,
                isInAcquisition = isInAcquisition,
                syncStatus = syncStatus,
                getTypeName = getTypeName,
                keyword = keyword,
                isSelected = selectedRecordId == record.recordId,
                onClick = { onClick(record) },
            )
        }
    }
}

/**
 * The default option lists hold only null, which means 'all', so the species and breed chips stay
 * hidden unless the caller passes real options.
 */
@Composable
fun RecordFiltersView(
    modifier: Modifier = Modifier,
    filters: Set<RecordFilter>,
    getTypeName: (RecordType) -> String,
    availableSpecies: List<PatientSpecies?> = listOf(null),
    availableBreeds: List<PatientBreed?> = listOf(null),
    onFiltersChanged: (Set<RecordFilter>) -> Unit
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The ':' is appended to the localized text in code, so the resource string holds only
            // the label.
            Text(
                text = stringResource(Res.string.filter_by) + ":",
                style = MaterialTheme.typography.bodyMedium
            )

            TextButton(
                onClick = {
                    // Clears every filter except the search query
                    onFiltersChanged(filters.filterIsInstance<RecordFilter.Query>().toSet())
                },
                modifier = Modifier
                    .height(24.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
            ) {
                Text(stringResource(Res.string.clear_filters))
            }
        }
        // Adaptive columns fit as many 170dp-wide cells as the width allows. With the 8dp spacing,
        // a 360dp-wide panel gives (360+8)/(170+8), which truncates to 2 columns.
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Adaptive(170.dp),
            modifier = Modifier.fillMaxWidth(),
            verticalItemSpacing = 8.dp,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // There is one type chip for every RecordType except UNKNOWN, and each receives the
            // full filter set and the change callback.
            items(RecordType.entries.filter { it != RecordType.UNKNOWN }) { type ->
                RecordTypeFilterItem(type, filters, onFiltersChanged, getTypeName)
            }
            // A list with only the null 'all' entry has size 1, so the chip is skipped. For
            // example, listOf(null, dog) has size 2 and the chip is shown.
            if (availableSpecies.size > 1) {
                item {
                    // Only the first BySpecies in the set is read; the selection handler below
                    // removes them all before adding one.
                    val selectedSpecies =
                        (filters.firstOrNull { it is RecordFilter.BySpecies } as? RecordFilter.BySpecies)?.species
                    InpFilterChipView(
                        label = {
                            GenericListDropdownMenu(
                                modifier = Modifier.fillMaxWidth(),
                                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                value = selectedSpecies,
                                items = availableSpecies,
                                getItemText = { species ->
                                    when (species) {
                                        // The null entry is shown as the localized 'all' text and
                                        // stands for having no species filter.
                                        null -> stringResource(Res.string.all)
                                        is PatientSpecies.FromDb -> species.name
                                        is PatientSpecies.Custom -> species.name
                                    }
                                },
                                onItemSelected = { species ->
                                    val newFilters = filters.filterNot { ((it is RecordFilter.BySpecies) || (it is RecordFilter.ByBreed)) }.toMutableSet()
                                    if (species != null) {
                                        newFilters.add(RecordFilter.BySpecies(species))
                                    }
                                    onFiltersChanged(newFilters)
                                }
                            )
                        },
                        leadingIcon = {
                            Icon(
                                getKnowableSpeciesIcon(selectedSpecies),
                                null,
                                Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        },
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface)
                    )
                }
            }

            // This uses the same size check as species: the breed chip needs at least one option
            // besides the null 'all' entry.
            if (availableBreeds.size > 1) {
                item {
                    // This reads the first ByBreed present and falls back to null ('all') when
                    // there is none.
                    val selectedBreed =
                        (filters.firstOrNull { it is RecordFilter.ByBreed } as? RecordFilter.ByBreed)?.breed
                    InpFilterChipView(
                        label = {
                            GenericListDropdownMenu(
                                modifier = Modifier.fillMaxWidth(),
                                contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                                value = selectedBreed,
                                items = availableBreeds,
                                getItemText = { breed ->
                                    when (breed) {
                                        null -> stringResource(Res.string.all)
                                        is PatientBreed.FromDb -> breed.name
                                        is PatientBreed.Custom -> breed.name
                                    }
                                },
                                onItemSelected = { breed ->
                                    val newFilters = (filters.filterNot { ((it is RecordFilter.ByBreed)) }).toMutableSet()
                                    if (breed != null) {
                                        // A null choice is not added, so choosing 'all' simply
                                        // removes the breed filter.
                                        newFilters.add(RecordFilter.ByBreed(breed))
                                    }
                                    onFiltersChanged(newFilters)
                                }
                            )
                        },
                        leadingIcon = {
                            Icon(
                                Icons.Default.Face,
                                null,
                                Modifier.size(18.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        },
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface)
                    )
                }
            }

            // The report chip has no size check, so it is always shown. When no WithReport filter
            // is present, the dropdown displays ALL.
            item {
                // This is the only chip that passes isSelected explicitly, and it is always false.
                InpFilterChipView(
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface),
                    label = {
                        GenericListDropdownMenu(
                            modifier = Modifier.fillMaxWidth(),
                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            value = filters.firstOrNull { it is RecordFilter.WithReport }
                                ?.let { (it as RecordFilter.WithReport).withReportType }
                                ?: RecordFilterWithReportType.ALL,
                            items = RecordFilterWithReportType.entries,
                            getItemText = { stringResource(it.title) },
                            onItemSelected = { type ->
                                onFiltersChanged(
                                    filters.filter { it !is RecordFilter.WithReport }
                                        .toSet() + RecordFilter.WithReport(type)
                                )
                            }
                        )
                    },
                    isSelected = false,
                    leadingIcon = {
                        Icon(
                            Icons.Default.Info,
                            null,
                            Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                )
            }

            // The date-range chip is always shown and falls back to RecordFilterDateRange.ALL when
            // the set has no DateRange filter.
            item {
                InpFilterChipView(
                    label = {
                        GenericListDropdownMenu(
                            modifier = Modifier.fillMaxWidth(),
                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            value = filters.firstOrNull { it is RecordFilter.DateRange }
                                ?.let { (it as RecordFilter.DateRange).dateRange }
                                ?: RecordFilterDateRange.ALL,
                            items = RecordFilterDateRange.entries,
                            getItemText = { stringResource(it.title) },
                            onItemSelected = { range ->
                                onFiltersChanged(
                                    filters.filter { it !is RecordFilter.DateRange }
                                        .toSet() + RecordFilter.DateRange(range)
                                )
                            }
                        )
                    },
                    leadingIcon = {
                        Icon(
                            Icons.Default.DateRange,
                            null,
                            Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    },
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface)
                )
            }
        }
    }
}

/**
 * The preview shows a single ECG record with nothing selected and nothing in acquisition. The row
 * click is passed to the preview's own onItemClick parameter.
 */
@Preview
@Composable
fun RecordListViewPreview(onItemClick: () -> Unit) {
    val r1 = T.recordItem(RecordType.ECG_RECORD)
    val records = listOf(r1)
    MaterialTheme {
        RecordListView(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            records = records,
            isInAcquisition = emptyMap(),
            selectedRecordId = null,
            getTypeName = { it.name },
            getSyncStatus = { flowOf(DataSyncStatus.Unknown) },
            onClick = { onItemClick() }
        )
    }
}
