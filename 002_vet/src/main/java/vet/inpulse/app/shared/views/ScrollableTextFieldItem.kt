/*
 * Builds the rows of an endlessly repeating picker list. Each lazy-list index wraps onto the item
 * list, and the row at the caller's centerIndex state is highlighted and enlarged. A tap launches
 * a coroutine that animates the shared LazyListState so the tapped row sits in the middle, and
 * only then reports the selection. scrollToMatchedItem centers an item programmatically through
 * the same scroll state.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Renders a single item in the scrollable field
 */
internal class ScrollableTextFieldItem<T>(
    private val items: List<T>,
    private val itemHeight: Dp,
    private val scope: CoroutineScope,
    private val numberOfDisplayedItems: Int,
    private val scrollState: LazyListState,
    private val onItemSelected: (index: Int, item: T) -> Unit,
    private val centerIndex: State<Int>,
    private val textStyle: TextStyle,
    private val selectedTextColor: Color,
    private val textColor: Color

) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The lazy list repeats, so the index can exceed items.size. With 5 items, index 12 maps
        // to item 2. Requires a non-empty items list, because % by zero throws.
        val itemIndex = index % items.size
        // Kotlin's % keeps the dividend's sign, so -2 with 5 items yields -2, which is shifted
        // here to 3.
        val safeIndex = if (itemIndex < 0) itemIndex + items.size else itemIndex
        val item = items[safeIndex]
        // Compares the raw lazy index rather than the wrapped one, so only the copy at the center
        // row is highlighted.
        val isSelected = index == centerIndex.value
        val modifier = Modifier
            .height(itemHeight)
            .fillMaxWidth()

        // A null indication gives no ripple on tap.
        Box(
            modifier = modifier.clickable(
                interactionSource = MutableInteractionSource(),
                indication = null
            ) {
                // animateScrollToItem suspends, so the click callback hands it to the supplied
                // scope.
                scope.launch {
                    centerAndSelectItem(
                        displayedItemIndex = index,
                        numberOfDisplayedItems = numberOfDisplayedItems,
                        scrollState = scrollState,
                        onItemSelected = onItemSelected,
                        itemIndex = safeIndex,
                        item = item
                    )
                }
            },
            contentAlignment = Alignment.Center
        ) {
            // The explicit color and fontSize override those in textStyle. The selected row is 1.3
            // times larger (20sp becomes 26sp), and the other rows are drawn at half alpha.
            Text(
                text = item.toString(),
                color = if (isSelected) selectedTextColor else textColor.copy(alpha = 0.5f),
                fontSize = if (isSelected) textStyle.fontSize * 1.3f else textStyle.fontSize,
                style = textStyle
            )
        }
    }
}

/**
 * Scrolls so that the row at [displayedItemIndex] sits in the middle of the
 * [numberOfDisplayedItems] visible rows, then reports the wrapped item as selected.
 */
internal suspend fun <T> centerAndSelectItem(
    displayedItemIndex: Int,
    numberOfDisplayedItems: Int,
    scrollState: LazyListState,
    onItemSelected: (index: Int, item: T) -> Unit,
    itemIndex: Int,
    item: T,
) {
    // Making the item half a window earlier the first visible row centers the target. With 5 rows,
    // tapping 12 scrolls to 10, so 12 is the middle of rows 10–14. Near the start the clamp to 0
    // leaves the row off-center.
    scrollState.animateScrollToItem((displayedItemIndex - numberOfDisplayedItems / 2).coerceAtLeast(0))
    // Runs only after the animation finishes and passes the wrapped index, so the callback gets a
    // position within items.
    onItemSelected(itemIndex, item)
}

/**
 * Scrolls the endless list so the copy of [matchedIndex] that follows [listIndexStart] lands at
 * the [center] row of the visible window. [listIndexStart] is a multiple of [listSize], so that
 * copy's list index modulo [listSize] is [matchedIndex].
 */
internal suspend fun scrollToMatchedItem(
    listState: LazyListState,
    listIndexStart: Int,
    center: Int,
    matchedIndex: Int,
    numberOfDisplayedItems: Int,
    listSize: Int,
) {
    if (listSize <= 0 || numberOfDisplayedItems <= 0) return
    // Example: with start 100, matched 3 and center 2, this scrolls to 101, so index 103 shows at
    // row 2 of the window.
    listState.animateScrollToItem((listIndexStart + matchedIndex - center).coerceAtLeast(0))
}
