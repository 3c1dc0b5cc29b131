/*
 * Renders a lazily built list of finished remote report requests, highlighting the row whose id
 * matches selectedItemId and passing the search keyword to each row. A click hands the row's id to
 * onClick, and the caller supplies the new selection back, which moves the index given to
 * LazyColumnAnimatedSelected.
 */
package vet.inpulse.app.telemedicineCenter.views.finished_remote_reports

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlin.uuid.Uuid
import vet.inpulse.app.registration.views.shared.LazyColumnAnimatedSelected
import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem

@Composable
fun TelemedicineFinishedRemoteReportsListView(
    modifier: Modifier = Modifier,
    items: List<RemoteReportRequestItem.Finished>,
    selectedItemId: Uuid?,
    keyword: String,
    onClick: (Uuid) -> Unit,
) {
    // Falls back to the first item when nothing matches the selection
    val selectedItemIndex by remember(selectedItemId) {
        // Example: ids [a, b, c] with selection b give index 1, while a null or absent id gives
        // -1, which is raised to 0.
        derivedStateOf { items.indexOfFirst { it.id == selectedItemId }.coerceAtLeast(0) }
    }
    // When nothing is selected the column still receives index 0, yet no row draws as selected
    // because isSelected compares ids.
    LazyColumnAnimatedSelected(
        selectedIndex = selectedItemIndex,
        modifier = modifier,
    ) {
        // Keying rows by id lets animateItem follow each report as the list reorders or filters,
        // so ids must be unique within items.
        items(items, key = { it.id }) { item ->
            TelemedicineFinishedRemoteReportItemView(
                modifier = Modifier.animateItem()
                    .fillParentMaxWidth()
                    .clip(MaterialTheme.shapes.medium)
                    .clickable { onClick(item.id) }
                    .padding(
                        horizontal = 16.dp,
                        vertical = 8.dp,
                    ),
                telemedicineItem = item,
                keyword = keyword,
                isSelected = item.id == selectedItemId,
            )
        }
    }
}
