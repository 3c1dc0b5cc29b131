/*
 * Centers the matching item by shifting from the first visible position, treating positions modulo
 * items.size.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun <T> scrollToMatch(
    scrollState: LazyListState,
    items: List<T>,
    matchIndex: Int,
    numberOfDisplayedItems: Int,
) {
    val currentListIndex = scrollState.firstVisibleItemIndex

    val currentModIndex = currentListIndex % items.size

    val diff = matchIndex - currentModIndex

    // For example, first visible 23 with 10 items is slot 3; match 7 adds 4, then 5 shown
    // subtracts 2, giving 25.
    val targetIndex = currentListIndex + diff - (numberOfDisplayedItems / 2)

    scrollState.animateScrollToItem(targetIndex)
}
