/*
 * Renders a list of records and a panel of filter chips for that list. Both views hold no state:
 * data comes in as parameters and every change goes out through a callback. RecordListView turns
 * each record into a RecordListItem, collecting that record's sync-status flow and looking up its
 * acquisition flag. RecordFiltersView builds a new filter set on each chip toggle and passes it to
 * onFiltersChanged, so the caller must feed that set back in as filters for the chips to update. A
 * preview renders the list with one sample record.
 */
package vet.inpulse.app.registration.views.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterListOff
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
import zalnenex.app.generated.resources.clear_filter
import zalnenex.app.generated.resources.filter_by

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview

import test.T

import vet.inpulse.app.registration.viewModels.records.RecordFilter
import vet.inpulse.app.registration.views.shared.LazyColumnAnimatedSelected
import vet.inpulse.core.models.model.DataSyncStatus
import vet.inpulse.core.models.model.RecordItem
import vet.inpulse.core.models.model.RecordType

/**
 * Shows records in the given order and only reads selection. A tap is reported through onClick and
 * never changes selectedRecordId here.
 */
@Composable
fun RecordListView(
    modifier: Modifier = Modifier,
    records: List<RecordItem>,
    isInAcquisition: Map<Uuid, Boolean?>,
    selectedRecordId: Uuid?,
    keyword: String? = "",
    getTypeName: (RecordType) -> String,
    getSyncStatus: (RecordItem) -> Flow<DataSyncStatus>,
    onClick: (RecordItem) -> Unit,
) {
    // indexOfFirst gives -1 when selectedRecordId is null or matches no record, and coerceAtLeast
    // turns that into 0. For example, records [a, b] with nothing selected pass index 0, the same
    // as when a is selected.
    LazyColumnAnimatedSelected(
        selectedItemIndex = records
            .indexOfFirst { it.recordId == selectedRecordId }
            .coerceAtLeast(0),
        modifier = modifier
    ) {
        // Keying on recordId ties each item's composition, including its collected flow, to the
        // record rather than its position. Compose lazy lists need these keys to be unique, so two
        // records with the same id are not allowed.
        items(records,
            key = { it.recordId }
        ) { record ->
            val isItemSelected = record.recordId == selectedRecordId
            // The item shows Unknown until the flow first emits. collectAsState restarts
            // collection whenever getSyncStatus hands back a different flow instance for the same
            // record.
            val syncStatus by getSyncStatus(record).collectAsState(DataSyncStatus.Unknown)
            // A record with no entry in isInAcquisition and one mapped to null both count as not
            // acquiring. A null keyword is passed on as an empty string.
            RecordListItem(
                record = record,
                syncStatus = syncStatus,
                isInAcquisition = isInAcquisition[record.recordId] ?: false,
                isSelected = isItemSelected,
                onClick = onClick,
                keyword = keyword ?: "",
                getTypeName = getTypeName
            )
        }
    }
}

@Composable
fun RecordFiltersView(
    modifier: Modifier = Modifier,
    filters: Set<RecordFilter>,
    getTypeName: (RecordType) -> String,
    onFiltersChanged: (Set<RecordFilter>) -> Unit
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(Res.string.filter_by) + ":",
                style = MaterialTheme.typography.bodyMedium
            )
            // Clearing keeps only Query filters, so a text search survives. For example, {Query,
            // Type(ECG), Synced()} becomes {Query}.
            TextButton(
                onClick = { onFiltersChanged(filters.filterIsInstance<RecordFilter.Query>().toSet()) },
                modifier = Modifier.height(24.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Default.FilterListOff, contentDescription = null)
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        modifier = Modifier.align(Alignment.CenterVertically),
                        text = stringResource(Res.string.clear_filter)
                    )
                }
            }
        }
        // Adaptive(170.dp) fits as many columns of at least 170dp as the width allows, so narrow
        // screens get fewer chip columns.
        LazyVerticalStaggeredGrid(
            columns = StaggeredGridCells.Adaptive(170.dp),
            modifier = Modifier.fillMaxWidth(),
            verticalItemSpacing = 8.dp,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Every record type except UNKNOWN gets a chip
            items(RecordType.entries.filter { it != RecordType.UNKNOWN }) { type ->
                FilterTypeChip(
                    recordType = type,
                    isSelected = type in filters.mapNotNull { (it as? RecordFilter.Type)?.type },
                    getTypeName = getTypeName,
                    onSelectionChanged = { selected ->
                        if (selected) {
                            // Adding to a Set means a type that is already selected is not added
                            // twice.
                            onFiltersChanged(filters + RecordFilter.Type(type))
                        } else {
                            // Drops only the Type filter for this chip's type. Other types, Query
                            // and Synced filters are kept.
                            onFiltersChanged(
                                filters
                                    .filter { !(it is RecordFilter.Type && it.type == type) }
                                    .toSet()
                            )
                        }
                    }
                )
            }
            item {
                // Selection is found by equality with a new Synced(), so it depends on
                // RecordFilter's equals matching the instance added when the chip is ticked.
                FilterSyncedChip(
                    isSelected = RecordFilter.Synced() in filters,
                    onSelectionChanged = { selected ->
                        if (selected) {
                            onFiltersChanged(filters + RecordFilter.Synced())
                        } else {
                            // Unticking this chip removes every Synced filter, including
                            // Synced(isQR = true), so the QR chip is cleared as well.
                            onFiltersChanged(
                                filters
                                    .filter { !(it is RecordFilter.Synced) }
                                    .toSet()
                            )
                        }
                    }
                )
            }
            item {
                FilterQRChip(
                    isSelected = RecordFilter.Synced(isQR = true) in filters,
                    onSelectionChanged = { selected ->
                        if (selected) {
                            onFiltersChanged(
                                filters + RecordFilter.Synced(isQR = true)
                            )
                        } else {
                            // Removes only Synced filters whose isQR is true. Any other Synced
                            // filter stays in the set.
                            onFiltersChanged(
                                filters
                                    .filter { !(it is RecordFilter.Synced && it.isQR == true) }
                                    .toSet()
                            )
                        }
                    }
                )
            }
        }
    }
}

@Preview @Composable
fun RecordListViewPreview(onItemClick: () -> Unit) {
    val records = listOf(
        T.recordItem(RecordType.ECG_RECORD),
    )
    MaterialTheme {
        // The empty isInAcquisition map shows the sample record as not acquiring, through the ?:
        // false fallback. The flowOf stream keeps the record at Unknown.
        RecordListView(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            records = records,
            isInAcquisition = emptyMap<Uuid, Boolean>(),
            selectedRecordId = null,
            getTypeName = { it.name },
            getSyncStatus = { flowOf(DataSyncStatus.Unknown) },
            onClick = { onItemClick() }
        )
    }
}
