/*
 * Draws a scrollbar over arbitrary content by wrapping it in a BoxWithConstraints and choosing a
 * scrollbar adapter that matches the concrete scroll state type. The adapter is picked before
 * layout so InpScrollbarView can read positions from either a plain ScrollState or a LazyListState
 * through one interface. The content is emitted before the scrollbar, so the bar is stacked on top
 * of it.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import vet.inpulse.app.shared.views.inp_scrollbar.InpScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter

@Composable
internal fun <T : ScrollableState> BoxWithScrollIndicator(
    scrollState: T,
    modifier: Modifier = Modifier,
    boxAlignment: Alignment = Alignment.TopStart,
    scrollAlignment: Alignment = Alignment.CenterEnd,
    scrollOrientation: Orientation = Orientation.Vertical,
    scrollReverseDirection: Boolean = false,
    scrollStyle: InpScrollbarStyle = inpLocalScrollbarStyle.current,
    scrollInteractionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    propagateMinConstraints: Boolean = false,
    content: @Composable BoxWithConstraintsScope.() -> Unit,
) {
    // Only ScrollState and LazyListState are handled; any other ScrollableState, such as a grid
    // state, throws during composition.
    val scrollAdapter =
        when (scrollState) {
            is ScrollState -> inpRememberScrollbarAdapter(scrollState)
            is LazyListState -> inpRememberLazyListScrollbarAdapter(scrollState)
            else -> throw IllegalStateException("Unsupported scroll state type: ${scrollState::class}")
        }

    BoxWithConstraints(modifier, boxAlignment, propagateMinConstraints) {
        // Emitting the content first and the scrollbar second puts the bar above the content,
        // placed by scrollAlignment, which defaults to the centre of the end edge.
        content()
        InpScrollbarView(
            adapter = scrollAdapter,
            modifier = Modifier.align(scrollAlignment),
            reverseLayout = scrollReverseDirection,
            style = scrollStyle,
            interactionSource = scrollInteractionSource,
            isVertical = scrollOrientation == Orientation.Vertical,
        )
    }
}
