/*
 * Wraps lazy list and staggered grid states in vertical scrollbar adapters and keeps a list's
 * scroll position after it leaves composition. rememberForeverLazyListState restores state saved
 * under the screen key if there is any, else reads the process-wide map, and writes the position
 * back to that map on dispose.
 */
package vet.inpulse.app.shared.views.inp_scrollbar

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable

@Composable
fun inpRememberLazyListScrollbarAdapter(lazyListState: LazyListState): InpVerticalScrollBar {
    // Keyed on the state, so a new adapter is built only when a different state object is passed.
    return remember(lazyListState) {
        InpLazyListScrollbarAdapter(lazyListState)
    }
}

@Composable
fun inpRememberStaggeredGridScrollAdapter(lazyStaggeredGridState: LazyStaggeredGridState): InpVerticalScrollBar {
    return remember(lazyStaggeredGridState) {
        InpStaggeredGridScrollbarAdapter(lazyStaggeredGridState)
    }
}

// Last scroll position per screen key, kept for the lifetime of the process.
private val SaveMap: MutableMap<String, KeyParams> = mutableMapOf()

@Composable
fun rememberForeverLazyListState(
    screenKey: String,
    params: String? = "",
    initialFirstVisibleItemIndex: Int = 0,
    initialFirstVisibleItemScrollOffset: Int = 0,
): LazyListState {
    val scrollState = rememberSaveable(
        inputs = arrayOf(),
        saver = LazyListState.Saver,
        key = screenKey
    ) {
        // A saved position is only reused when it was stored for the same params.
        val keyParams =
            SaveMap[screenKey]?.takeIf { it.params == params }
        // With no match, e.g. params changed from "a" to "b", the list starts at the initial index
        // and offset.
        LazyListState(
            keyParams?.index ?: initialFirstVisibleItemIndex,
            keyParams?.scrollOffset ?: initialFirstVisibleItemScrollOffset
        )
    }
    DisposableEffect(Unit) {
        // Runs when this composable leaves composition, so a later call with the same screen key
        // resumes here.
        onDispose {
            SaveMap[screenKey] = KeyParams(
                index = scrollState.firstVisibleItemIndex,
                scrollOffset = scrollState.firstVisibleItemScrollOffset,
                params = params
            )
        }
    }
    return scrollState
}
