/*
 * Shows monitor events in a lazy column with a vertical scrollbar, and both share one list state
 * so the scrollbar tracks the column's scroll position. Events are sorted by timestamp when the
 * column builds its items. Each row reports clicks and delete requests through the caller's
 * callbacks.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.events

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import org.jetbrains.compose.ui.tooling.preview.Preview

import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.models.model.MonitorEventElement

/**
 *
 * Список событий монитора с вертикальным скроллбаром.
 * События отображаются отсортированными, каждое с помощью вью [MonitorEventItemView]
 * */

@Composable
fun MonitorEventsListView(
    modifier: Modifier = Modifier,
    events: List<MonitorEventElement>,
    onEventItemClicked: (MonitorEventElement) -> Unit,
    onDeleteRequest: (MonitorEventElement) -> Unit,
) {

    // This one state object is passed to both the scroll adapter and the LazyColumn, which keeps
    // them in sync.
    val lazyListState = rememberLazyListState()

    val scrollAdapter = inpRememberLazyListScrollbarAdapter(lazyListState)

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // The style's thickness is used below as the column's end padding, so rows end before the
        // strip where the scrollbar is drawn.
        val style = inpLocalScrollbarStyle.current

        // Содержимое списка пересоздаётся только при смене событий или колбеков
        val buildItemsBlock = remember<LazyListScope.() -> Unit>(events, onEventItemClicked, onDeleteRequest) {
            {
                // Sorting keeps the same number of items, so listSize matches the sorted rows. For
                // example, three events give indices 0 to 2 with a listSize of 3.
                val eventsSize = events.size
                // The index is the event's position after sorting by timestamp, not its position
                // in the caller's list.
                itemsIndexed(events.sortedBy { it.timestamp }) { index, event ->
                    MonitorEventItemView(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(MaterialTheme.shapes.medium)
                            .clickable { onEventItemClicked(event) }
                            .padding(horizontal = 16.dp),
                        event = event,
                        index = index,
                        listSize = eventsSize,
                        onDeleteEventRequest = { onDeleteRequest(event) }
                    )
                }
            }
        }

        LazyColumn(
            state = lazyListState,
            modifier = Modifier.padding(end = style.thickness),
            content = buildItemsBlock,
        )

        // Aligned to the end of the Box, the scrollbar sits over the padding reserved by the
        // column.
        InpScrollbarView(
            scrollAdapter,
            Modifier
                .align(Alignment.CenterEnd),
            isVertical = true
        )
    }

}


/**
 * The preview shows only an empty theme and no events.
 */
@Preview
@Composable
fun ManageEventsListViewPreview() {

    MaterialTheme {
    }
}
