/*
 * Builds the chart-priority settings panel, where the user drags chart types into order and
 * switches each one on or off. `rememberChartDisplayState` keeps one `ChartDisplayState` across
 * recompositions. `ChartPriorityList` draws a header card above a lazy list of rows taken from
 * `state.sortedDisplayInfo`. A finished drag is passed to `state.onMove`, and a switch toggle to
 * `state.setChartEnabled`, so the state object owns both the order and the enabled set. Each row's
 * dot colour comes from `getColor`.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyListState
import sh.calvin.reorderable.rememberReorderableLazyListState
import vet.inpulse.app.shared.utils.MonitorAcquisitionChartType
import vet.inpulse.app.theme.AcquisitionColors
import vet.inpulse.app.theme.acquisitionColorsStyle

/**
 * The `when` has no else branch, so it must cover every chart type, and a new type needs a colour
 * here before this compiles. Both ECG leads share the `ecg` colour.
 */
fun AcquisitionColors.getColor(type: ChartDisplayInfo): Color =
    when (type.type) {
        MonitorAcquisitionChartType.CAPNO -> capnoMax
        MonitorAcquisitionChartType.NIBP_AUTO -> nibp
        MonitorAcquisitionChartType.ECG_D1 -> ecg
        MonitorAcquisitionChartType.ECG_D2 -> ecg
        MonitorAcquisitionChartType.PPG_IR -> ppg
        MonitorAcquisitionChartType.HRV_AUTO -> hrv
    }

/**
 * The state is keyed only on the two initial collections. Passing new ones builds a fresh state
 * and drops changes held in the old one. A new callback alone does not, so the first callback is
 * kept. A null callback becomes a no-op.
 */
@Composable
fun rememberChartDisplayState(
    initialPriorities: List<MonitorAcquisitionChartType>,
    initialEnabledTypes: Set<MonitorAcquisitionChartType>,
    onStateChanged: (
        (List<MonitorAcquisitionChartType>, Set<MonitorAcquisitionChartType>) -> Unit
    )? = { _, _ -> },
): ChartDisplayState = remember(initialPriorities, initialEnabledTypes) {
    ChartDisplayState(
        initialPriorities = initialPriorities,
        initialEnabledTypes = initialEnabledTypes,
        onStateChanged = onStateChanged ?: { _, _ -> },
    )
}

@Composable
fun ChartPriorityList(
    state: ChartDisplayState,
    modifier: Modifier = Modifier,
) {
    val lazyListState = rememberLazyListState()

    // The reported indices count only the lazy list's items. The header card sits outside the
    // `LazyColumn`, so index 0 is the first chart and the indices line up with
    // `sortedDisplayInfo`.
    val reorderableListState = rememberReorderableLazyListState(lazyListState) { from, to ->
        state.onMove(from.index, to.index)
    }

    Column(
        modifier = Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The header card's colours come from the primary container pair rather than the default
        // elevated card colours, which sets it apart from the draggable rows.
        ElevatedCard(
            modifier = Modifier.fillMaxWidth(),
            colors =
            CardDefaults.elevatedCardColors().copy(
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
            ),
        ) {
            Row(
                modifier =
                Modifier.fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    modifier = Modifier.weight(1f),
                    text = "Wave priority",
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    modifier = Modifier.weight(1f),
                    text = "Drag to reorder",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        LazyColumn(
            modifier = modifier.fillMaxHeight(),
            state = lazyListState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each `ChartDisplayInfo` is its own key. The `ReorderableItem` must use the same key
            // to find the row being dragged. `LazyColumn` rejects duplicate keys, so the list must
            // not hold equal items.
            items(state.sortedDisplayInfo, key = { it }) { item ->
                ChartPriorityListItem(
                    item = item,
                    reorderableListState = reorderableListState,
                    state = state,
                )
            }
        }
    }
}

/**
 * One chart row: a dot in the chart's colour, its name, a switch that shows or hides it and a drag
 * handle that moves it in the priority order.
 */
@Composable
private fun LazyItemScope.ChartPriorityListItem(
    item: ChartDisplayInfo,
    reorderableListState: ReorderableLazyListState,
    state: ChartDisplayState,
) {
    // The colour set is read from the `acquisitionColorsStyle` composition local, so rows follow
    // whatever colours the surrounding theme provides.
    val color = acquisitionColorsStyle.current.getColor(item)
    ReorderableItem(reorderableListState, key = item) {
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Only the handle carries `draggableHandle`, so a drag can start only there, and
                // the switch and the rest of the row still take taps.
                Icon(
                    imageVector = Icons.Default.DragHandle,
                    contentDescription = null,
                    modifier = Modifier.draggableHandle(),
                )
                Box(
                    modifier = Modifier
                        .size(12.dp)
                        .background(color, CircleShape)
                )
                // The label is the type's constant name with underscores turned to spaces, so
                // `NIBP_AUTO` shows as "NIBP AUTO".
                Text(
                    modifier = Modifier.weight(1f),
                    text = item.type.name.replace('_', ' '),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The switch reads `isEnabled` from the item and passes the toggle to the state.
                // It changes only after the state hands back updated display info.
                Switch(
                    checked = item.isEnabled,
                    onCheckedChange = { isEnabled -> state.setChartEnabled(item.type, isEnabled) },
                )
            }
        }
    }
}
