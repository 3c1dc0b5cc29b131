/*
 * Draws a snapping wheel picker that looks endless: a LazyColumn gets Int.MAX_VALUE rows, and each
 * row shows items[i % size]. A LaunchedEffect keyed on items swaps in the new list and scrolls to
 * a row near the middle of the range. Each row checks its own position on every layout pass. The
 * row judged to be at the centre reports itself through onItemSelected and updates lastIndex, and
 * lastIndex drives the highlight colour and scale.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.draw.scale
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
    onItemSelected: (index: Int, item: T) -> Unit = { _, _ -> },
) {
    val itemHeightPixels = with(LocalDensity.current) { itemHeight.toPx() }
    val halfItemHeightPixels = itemHeightPixels / 2

    val listState = rememberLazyListState()
    // Holds one less than the highlighted row index, so row i is highlighted when lastIndex + 1 ==
    // i.
    var lastIndex by remember { mutableStateOf(0) }

    // Rows read this copy, which the effect replaces, rather than reading items directly.
    var inputItems by remember { mutableStateOf(items) }

    LaunchedEffect(items) {
        // Start near the middle of the virtual list so it can scroll both ways;
        // the item before initialItem is placed at the top.
        val centerItemIndex = Int.MAX_VALUE / 2 / items.size * items.size - 1
        val initialIndex = items.indexOf(initialItem)
        // Adding the offset puts the row showing initialItem one row below scrollToItem.
        val scrollToItem = initialIndex + centerItemIndex

        inputItems = items
        lastIndex = scrollToItem

        // scrollToItem places that row at the top of the viewport.
        listState.scrollToItem(scrollToItem)
    }

    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .height(height = itemHeight * numberOfDisplayedItems),
        state = listState,
        flingBehavior = rememberSnapFlingBehavior(lazyListState = listState),
    ) {
        items(Int.MAX_VALUE) { i ->
            val item = inputItems[i % inputItems.size]
            Box(
                modifier = Modifier
                    .height(itemHeight)
                    .fillMaxWidth()
                    .onGloballyPositioned { coordinates ->
                        val y = coordinates.positionInParent().y - halfItemHeightPixels
                        val parentHalfHeight = (coordinates.parentCoordinates?.size?.height ?: 0) / 2f
                        val isSelected = (y > parentHalfHeight - halfItemHeightPixels) &&
                            (y < parentHalfHeight + halfItemHeightPixels)
                        // Fires the callback only when the centred row changes, not on every
                        // layout pass.
                        if (isSelected && lastIndex != i - 1) {
                            onItemSelected(i % inputItems.size, item)
                            lastIndex = i - 1
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                // This is read during composition, so a change to lastIndex restyles the rows.
                val selected = lastIndex + 1 == i
                Text(
                    text = item.toString(),
                    style = textStyle,
                    color = if (selected) selectedTextColor else textColor,
                    modifier = Modifier.scale(if (selected) itemScaleFact else 1f),
                )
            }
        }
    }
}
