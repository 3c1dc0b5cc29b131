/*
 * Lays out caller content inside a constraints-aware box and overlays a scrollbar driven by the
 * same scroll state. The type of that state picks a matching adapter, which the scrollbar view
 * reads together with the chosen alignment, direction, style and interaction source.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberScrollbarAdapter
import vet.inpulse.app.shared.views.inp_scrollbar.InpScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle

@Composable
fun <T> BoxWithScrollIndicator(
    scrollState: T,
    modifier: Modifier = Modifier,
    boxAlignment: Alignment = Alignment.TopStart,
    scrollAlignment: Alignment = Alignment.CenterEnd,
    scrollOrientation: Orientation? = Orientation.Vertical,
    scrollReverseDirection: Boolean = false,
    scrollStyle: InpScrollbarStyle? = inpLocalScrollbarStyle.current,
    scrollInteractionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    propagateMinConstraints: Boolean = false,
    content: @Composable BoxWithConstraintsScope.() -> Unit
) where T : ScrollableState {
    // Only ScrollState and LazyListState are accepted; any other ScrollableState, such as a grid
    // state, throws IllegalStateException during composition.
    val scrollAdapter = when (scrollState) {
        is ScrollState -> inpRememberScrollbarAdapter(
            scrollState
        )

        is LazyListState -> inpRememberLazyListScrollbarAdapter(
            scrollState
        )

        else -> error("Unsupported scroll state type: ${scrollState::class}")
    }
    // Fully qualified foundation BoxWithConstraints; the content lambda receives
    // BoxWithConstraintsScope so it can read the incoming constraints.
    androidx.compose.foundation.layout.BoxWithConstraints(
        modifier = modifier,
        contentAlignment = boxAlignment,
        propagateMinConstraints = propagateMinConstraints
    ) {
        // Content is emitted first so the scrollbar, drawn after it, sits on top of it within the
        // box.
        content()

        // A null orientation and Horizontal both give a horizontal bar, because only Vertical sets
        // isVertical to true.
        InpScrollbarView(
            adapter = scrollAdapter,
            modifier = Modifier.align(scrollAlignment),
            reverseLayout = scrollReverseDirection,
            style = scrollStyle,
            interactionSource = scrollInteractionSource,
            isVertical = scrollOrientation == Orientation.Vertical
        )
    }
}
