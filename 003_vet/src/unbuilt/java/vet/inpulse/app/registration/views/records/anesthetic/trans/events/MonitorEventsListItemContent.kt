/*
 * Turns a list of monitor events into an item renderer for a lazy list, which calls it with each
 * index. It draws that event and binds the click and delete callbacks to it. The size is handed on
 * as given, not taken from items.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.events

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import vet.inpulse.core.models.model.MonitorEventElement

class MonitorEventsListItemContent(
    val items: List<MonitorEventElement>,
    val onEventItemClicked: (MonitorEventElement) -> Unit,
    val size: Int,
    val onDeleteRequest: (MonitorEventElement) -> Unit
) : @Composable (LazyItemScope.(Int) -> Unit) {
    // Renders the event at the given list position as a clickable row
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, because size plays no part in bounding it.
        val event = items[index]
        // Each lambda is remembered by its callback and event, so a recomposition with the same
        // pair reuses the same instance.
        MonitorEventItemView(
            modifier = Modifier
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.medium)
                .clickable(onClick = remember(onEventItemClicked, event) { { onEventItemClicked(event) } })
                .padding(horizontal = 16.dp),
            event = event,
            index = index,
            size = size,
            onDeleteRequest = remember(onDeleteRequest, event) { { onDeleteRequest(event) } }
        )
    }
}
