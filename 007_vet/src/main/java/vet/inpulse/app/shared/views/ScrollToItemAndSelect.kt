/*
 * Scrolls a lazy list to center the chosen item, then reports the selection once the animation
 * finishes.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun <T> scrollToItemAndSelect(
    index: Int,
    numberOfDisplayedItems: Int,
    scrollState: LazyListState,
    onItemSelected: (Int, T) -> Unit,
    safeIndex: Int,
    item: T
) {
    // For example, index 10 with 5 items shown targets 8, placing item 10 third.
    val targetScrollIndex =
        index - (numberOfDisplayedItems / 2)

    scrollState.animateScrollToItem(targetScrollIndex)

    onItemSelected(safeIndex, item)
}
