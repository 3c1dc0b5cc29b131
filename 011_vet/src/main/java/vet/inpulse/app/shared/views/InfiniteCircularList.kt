/*
 * Draws a scrolling picker that seems endless: a LazyColumn gets Int.MAX_VALUE rows, and each row
 * index maps onto items by modulo. A LaunchedEffect keyed on items jumps to a row near the middle
 * of that range, and snap fling makes scrolling settle on row boundaries. After layout, each row
 * checks its own position to decide whether it is selected. It reports that through onItemSelected
 * and stores its row index in shared state, which every row reads to pick its colour and size.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

@Composable
fun <T> InfiniteCircularList(
    modifier: Modifier = Modifier,
    itemHeight: Dp,
    numberOfDisplayedItems: Int = 3,
    items: List<T>,
    initialItem: T,
    itemScaleFact: Float = 1.5f,
    textStyle: TextStyle,
    textColor: Color,
    selectedTextColor: Color,
    onItemSelected: (index: Int, item: T) -> Unit = { _: Int, _: T -> }
) {
    val density = LocalDensity.current
    val itemHeightPixels = with(density) { itemHeight.toPx() }
    val listState = rememberLazyListState()

    val halfItemHeightPixels = itemHeightPixels / 2

    // Holds a row index, not an item index, so only one of the many rows showing the same item is
    // highlighted.
    var oldSelectedItem by remember { mutableStateOf(0) }
    var list: List<T> by remember { mutableStateOf(items) }

    LaunchedEffect(key1 = items) {
        // Start near the middle of the virtual range so the list can scroll both ways
        val i = items.indexOf(initialItem) - 1
        // For 10 items: 1073741823 / 10 * 10 = 1073741820, a multiple of the size, so index % 10
        // == i and rows above and below wrap correctly.
        val index = Int.MAX_VALUE / 2 / items.size * items.size + i

        list = items
        oldSelectedItem = index
        listState.scrollToItem(index)
    }

    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .height(itemHeight * numberOfDisplayedItems),
        state = listState,
        flingBehavior = rememberSnapFlingBehavior(lazyListState = listState)
    ) {
        // Rows are only built as they become visible.
        items(Int.MAX_VALUE) { i ->
            val item = list[i % list.size]

            Box(
                modifier = Modifier
                    .height(itemHeight)
                    .fillMaxWidth()
                    .onGloballyPositioned { coordinates ->
                        val y = coordinates.positionInParent().y - halfItemHeightPixels

                        val parentHalfHeight =
                            (coordinates.parentCoordinates?.size?.height ?: 0) / 2f

                        val isSelected = (y > parentHalfHeight - halfItemHeightPixels
                                && y < parentHalfHeight + halfItemHeightPixels)

                        // The guard makes the callback fire once per newly selected row, not on
                        // every layout pass.
                        if (isSelected && oldSelectedItem != i) {
                            onItemSelected.invoke(i % list.size, item)
                            oldSelectedItem = i
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {

                // Writing oldSelectedItem recomposes the rows, so the highlight moves with it.
                val textColor = listState.run { if (oldSelectedItem == i) selectedTextColor else textColor }
                val fontSize = listState.run {
                    if (oldSelectedItem == i) {
                        (textStyle.fontSize * itemScaleFact)
                    } else {
                        textStyle.fontSize
                    }
                }

                Text(
                    text = item.toString(),
                    color = textColor,
                    fontSize = fontSize,
                    style = textStyle
                )
            }
        }
    }
}
