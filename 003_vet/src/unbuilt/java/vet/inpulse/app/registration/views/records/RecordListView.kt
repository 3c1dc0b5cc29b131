/*
 * Compose screens for browsing records and choosing record filters. RecordListView shows the given
 * records in a LazyColumnAnimatedSelected, keyed by recordId. Each row collects its own
 * sync-status flow and hands it, with the selection, the acquisition map, the type-name lookup and
 * the keyword, to RecordListViewItem. RecordFiltersView keeps no state of its own: it draws chips
 * from the filters it is given and reports each change as a whole new set through
 * onFiltersChanged, so the caller must store that set and pass it back before a chip shows the
 * change. A preview renders a single ECG record.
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.chevron_down
import zalnenex.app.generated.resources.clear
import zalnenex.app.generated.resources.filter_by

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview

import test.T

import vet.inpulse.app.registration.viewModels.records.RecordFilter
import vet.inpulse.app.registration.viewModels.records.RecordFilterDateRange
import vet.inpulse.app.registration.viewModels.records.RecordFilterWithReportType
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu
import vet.inpulse.app.registration.views.shared.LazyColumnAnimatedSelected
import vet.inpulse.app.shared.views.InpFilterChipView
import vet.inpulse.core.models.model.DataSyncStatus
import vet.inpulse.core.models.model.RecordItem
import vet.inpulse.core.models.model.RecordType

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

import kotlin.uuid.Uuid

/**
 * Shows every record as one row and highlights the row whose recordId equals selectedRecordId.
 * Clicks are passed straight to onClick with the clicked RecordItem, so choosing and storing the
 * selection is up to the caller.
 */
@Composable
fun RecordListView(
    modifier: Modifier = Modifier,
    records: List<RecordItem>,
    isInAcquisition: Map<Uuid, Boolean>,
    selectedRecordId: Uuid?,
    keyword: String? = "",
    getTypeName: (RecordType) -> String,
    getSyncStatus: (RecordItem) -> Flow<DataSyncStatus?>,
    onClick: (RecordItem) -> Unit
) {
    // indexOfFirst gives -1 when selectedRecordId is null, is not in the list, or the list is
    // empty. coerceAtLeast turns that into 0, so with three records and an unknown id the index
    // passed on is 0, never a negative value.
    val selectedIndex = records.indexOfFirst { record -> record.recordId == selectedRecordId }.coerceAtLeast(0)
    LazyColumnAnimatedSelected(selectedIndex, modifier) {
        // Keying by recordId keeps each row's remembered state, including its collected sync
        // status, with the same record when the list changes order. Compose lazy lists reject
        // duplicate keys, so recordIds must be unique within records.
        items(records, key = { it.recordId }) { record ->
            val syncStatus by getSyncStatus(record).collectAsState(null)
            // syncStatus is null until the record's flow emits its first value, so
            // RecordListViewItem must handle a null status.
            RecordListViewItem(
                record,
                syncStatus,
                onClick,
                selectedRecordId,
                isInAcquisition,
                getTypeName,
                keyword
            )
        }
    }
}

/**
 * Builds the filter panel: a header with a clear button, one toggle chip per known record type,
 * and two dropdown chips, one for report presence and one for date range. Every edit makes a new
 * set from the current filters and hands it to onFiltersChanged.
 */
@Composable
fun RecordFiltersView(
    modifier: Modifier = Modifier,
    filters: Set<RecordFilter>,
    getTypeName: (RecordType) -> String,
    onFiltersChanged: (Set<RecordFilter>) -> Unit
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                stringResource(Res.string.filter_by) + ":",
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(
                modifier = Modifier.height(24.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                onClick = {
                    // Clears every filter except the search query
                    onFiltersChanged(filters.filterIsInstance<RecordFilter.Query>().toSet())
                },
                content = {
                    Text(
                        stringResource(Res.string.clear),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            )
        }

        // UNKNOWN gets no chip, so a Type filter for UNKNOWN that is already in the set is neither
        // shown as selected nor removable from here, except through the clear button.
        val typeFilters = RecordType.entries.filter { type -> type != RecordType.UNKNOWN }

        LazyVerticalStaggeredGrid(
            modifier = Modifier.fillMaxWidth(),
            columns = StaggeredGridCells.Adaptive(170.dp),
            verticalItemSpacing = 8.dp,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(typeFilters.size) { index ->
                val type = typeFilters[index]
                // Selection is found by scanning the Type filters for this recordType, but the
                // click toggles by set membership, so both agree only while RecordFilter.Type
                // equality compares recordType.
                InpFilterChipView(
                    selected = filters.filterIsInstance<RecordFilter.Type>().any { it.recordType == type },
                    onClick = {
                        val newFilter = RecordFilter.Type(type)
                        if (filters.contains(newFilter)) {
                            // Example: with {Query, Type(ECG_RECORD)}, tapping the ECG_RECORD chip
                            // sends {Query}; tapping it again sends {Query, Type(ECG_RECORD)}
                            // back.
                            onFiltersChanged(filters - newFilter)
                        } else {
                            onFiltersChanged(filters + newFilter)
                        }
                    },
                    label = {
                        Text(text = getTypeName(type))
                    }
                )
            }

            // When no WithReport filter is in the set the dropdown shows ALL. Picking any entry,
            // ALL included, removes every WithReport filter and adds one new one, so after a pick
            // the set holds exactly one WithReport, possibly WithReport(ALL), rather than none.
            item {
                InpFilterChipView(
                    showTrailingIcon = false,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface),
                    trailingIcon = {
                        Icon(
                            painter = painterResource(Res.drawable.chevron_down),
                            contentDescription = "",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    },
                    label = {
                        val withReportFilter =
                            filters.filterIsInstance<RecordFilter.WithReport>().firstOrNull()
                        val selectedWithReportType = withReportFilter?.withReportType ?: RecordFilterWithReportType.ALL


                        GenericListDropdownMenu(
                            items = RecordFilterWithReportType.entries,
                            inactiveColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            selectedItem = selectedWithReportType,
                            onItemSelected = {
                                onFiltersChanged(filters.filterNot { it is RecordFilter.WithReport }
                                    .toSet() + RecordFilter.WithReport(it))
                            },
                            itemText = { stringResource(it.title) },
                            modifier = Modifier.fillMaxWidth(),
                            buttonModifier = Modifier.weight(1f)
                        )
                    }
                )
            }
            // Works like the report dropdown: a missing DateRange filter shows as ALL, and each
            // pick replaces all DateRange filters with a single DateRange holding the chosen
            // entry.
            item {
                InpFilterChipView(
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.onSurface),
                    trailingIcon = {
                        Icon(
                            painter = painterResource(Res.drawable.chevron_down),
                            contentDescription = "",
                            tint = MaterialTheme.colorScheme.onSurface
                        )
                    },
                    label = {
                        val dateRangeFilter =
                            filters.filterIsInstance<RecordFilter.DateRange>().firstOrNull()
                        val selectedRange = dateRangeFilter?.dateRange ?: RecordFilterDateRange.ALL
                        GenericListDropdownMenu(
                            items = RecordFilterDateRange.entries,
                            inactiveColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            selectedItem = selectedRange,
                            onItemSelected = {
                                onFiltersChanged(filters.filterNot { it is RecordFilter.DateRange }
                                    .toSet() + RecordFilter.DateRange(it))
                            },
                            itemText = { stringResource(it.title) },
                            modifier = Modifier.fillMaxWidth(),
                            buttonModifier = Modifier.weight(1f)
                        )
                    }
                )
            }
        }
    }
}

/**
 * The preview takes a click callback, and every row click in the preview calls it without passing
 * the clicked record.
 */
@Preview
@Composable
fun RecordListViewPreview(onItemClick: () -> Unit) {
    val records = listOf(
        T.recordItem(RecordType.ECG_RECORD),
    )

    MaterialTheme {
        // No record is selected, so the index becomes 0. getTypeName returns the enum constant's
        // name, and every sync-status flow emits only DataSyncStatus.Unknown, so after the first
        // collection each row shows Unknown.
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
