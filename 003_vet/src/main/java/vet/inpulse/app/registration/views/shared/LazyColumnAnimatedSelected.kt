package vet.inpulse.app.registration.views.shared

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier

/**
 * Lazy column of registration lists that scrolls with an animation to the selected row whenever
 * the selection changes and the row is not fully in view. A null index, or one past the items,
 * leaves the scroll position as it is.
 */
@Composable
fun LazyColumnAnimatedSelected(
    selectedIndex: Int?,
    modifier: Modifier = Modifier,
    content: LazyListScope.() -> Unit,
) {
    val state = rememberLazyListState()

    // Keyed only on selectedIndex, so selecting the same index again does not re-run the effect or
    // scroll back to it.
    LaunchedEffect(selectedIndex) {
        val index = selectedIndex ?: return@LaunchedEffect
        val layoutInfo = state.layoutInfo
        if (index !in 0 until layoutInfo.totalItemsCount) return@LaunchedEffect
        val visibleItem = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
        // Both edges must lie inside the viewport, so a row clipped at the top or bottom still
        // triggers a scroll.
        val fullyVisible = visibleItem != null &&
            visibleItem.offset >= layoutInfo.viewportStartOffset &&
            visibleItem.offset + visibleItem.size <= layoutInfo.viewportEndOffset
        if (!fullyVisible) {
            // Brings the row to the top of the viewport, not the nearest edge.
            state.animateScrollToItem(index)
        }
    }

    LazyColumn(
        modifier = modifier,
        state = state,
        content = content,
    )
}
