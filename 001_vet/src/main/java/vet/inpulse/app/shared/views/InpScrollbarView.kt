/*
 * Draws a scrollbar thumb in Compose along either axis. InpScrollbarView hands its adapter
 * unchanged to InpScrollbarConfigView, which does all the work. The measure policy reports the
 * measured container size back through a setter. That size rebuilds the adapter through the
 * factory and then rebuilds the InpSliderAdapter, whose thumbSize decides whether the thumb is
 * drawn. Hover and an active drag share one interaction source, and together they switch the thumb
 * colour.
 */
package vet.inpulse.app.shared.views

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.TweenSpec
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalDensity
import kotlin.math.roundToInt
import vet.inpulse.app.shared.views.inp_scrollbar.InpScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.InpSliderAdapter
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpScrollOnPressTrack
import vet.inpulse.app.shared.views.inp_scrollbar.inpScrollbarDrag
import vet.inpulse.app.shared.views.inp_scrollbar.inpVerticalMeasurePolicy
import vet.inpulse.app.shared.views.inp_scrollbar.inpHorizontalMeasurePolicy

/**
 * The default interaction source is remembered, so hover and drag state survive recomposition
 * unless the caller supplies its own.
 */
@Composable
fun InpScrollbarView(
    adapter: InpVerticalScrollBar,
    modifier: Modifier = Modifier,
    reverseLayout: Boolean = false,
    style: InpScrollbarStyle = inpLocalScrollbarStyle.current,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    isVertical: Boolean
) {
    InpScrollbarConfigView(
        newAdapter = adapter,
        modifier = modifier,
        // By default, the adapter is used unchanged.
        inpScrollbarAdapterFactory = { adapter, _ -> adapter },
        reverseLayout = reverseLayout,
        style = style,
        interactionSource = interactionSource,
        isVertical = isVertical
    )
}

@Composable
fun InpScrollbarConfigView(
    newAdapter: InpVerticalScrollBar,
    modifier: Modifier = Modifier,
    inpScrollbarAdapterFactory: (InpVerticalScrollBar, Int) -> InpVerticalScrollBar,
    reverseLayout: Boolean,
    style: InpScrollbarStyle,
    interactionSource: MutableInteractionSource,
    isVertical: Boolean
) {
    val density = LocalDensity.current
    // Holds the Start of the drag in progress, or null. inpScrollbarDrag receives it, the dispose
    // block reads it, and a non-null value counts as highlighted.
    val dragInteraction = remember { mutableStateOf<DragInteraction.Start?>(null) }

    // Keyed on interactionSource, so replacing the source also runs onDispose for the old one and
    // cancels any pending drag there.
    DisposableEffect(interactionSource) {
        onDispose {
            // Cancel a drag that is still in progress when the source goes away.
            dragInteraction.value?.let { interaction ->
                interactionSource.tryEmit(DragInteraction.Cancel(interaction))
                // Clearing it drops isHighlighted back to hover alone after the cancel.
                dragInteraction.value = null
            }
        }
    }

    // Stays 0 until the first measure pass writes it, so on the first composition both adapters
    // and the visibility check see a size of 0.
    var containerSize by remember { mutableStateOf(0) }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Recomputed only when hover or drag state changes.
    val isHighlighted by remember { derivedStateOf { isHovered || dragInteraction.value != null } }

    // A density or style change gives a new pixel value, which rebuilds the slider adapter.
    val minimalHeight = with(density) { style.minimalHeight.toPx() }

    // Recreated whenever the container size changes, so the factory first sees 0 and then the
    // measured size.
    val adapter = remember(newAdapter, containerSize) {
        inpScrollbarAdapterFactory(newAdapter, containerSize)
    }
    val inpSliderAdapter = remember(adapter, containerSize, minimalHeight, reverseLayout, isVertical) {
        InpSliderAdapter(adapter, containerSize, minimalHeight, reverseLayout, isVertical)
    }

    val scrollThickness = with(density) { style.thickness.toPx() }

    // isVertical selects which remember call runs, so flipping the axis builds a fresh policy.
    val measurePolicy = if (isVertical) {
        remember(inpSliderAdapter, scrollThickness) {
            // Writing containerSize from measurement invalidates the adapters above. They are
            // rebuilt, and the rebuild settles once the size stops changing.
            inpVerticalMeasurePolicy(
                sliderAdapter = inpSliderAdapter,
                setContainerSize = { containerSize = it },
                scrollThickness = scrollThickness.roundToInt()
            )
        }
    } else {
        remember(inpSliderAdapter, scrollThickness) {
            inpHorizontalMeasurePolicy(
                sliderAdapter = inpSliderAdapter,
                setContainerSize = { containerSize = it },
                scrollThickness = scrollThickness.roundToInt()
            )
        }
    }

    // With a hoverDurationMillis of 0, the colour switches at once.
    val color by animateColorAsState(
        if (isHighlighted) style.hoverColor else style.unhoverColor,
        TweenSpec(durationMillis = style.hoverDurationMillis)
    )

    // The thumb is only drawn when it is smaller than the container.
    val isVisible = inpSliderAdapter.thumbSize < containerSize

    // The Box is the thumb and takes drags. The outer layout covers the track and takes hover and
    // presses.
    Layout(
        content = {
            Box(
                Modifier
                    .background(
                        color = if (isVisible) color else Color.Transparent,
                        shape = style.shape
                    )
                    .inpScrollbarDrag(interactionSource, dragInteraction, inpSliderAdapter)
            )
        },
        modifier = modifier
            .hoverable(interactionSource = interactionSource)
            .inpScrollOnPressTrack(isVertical, inpSliderAdapter),
        measurePolicy = measurePolicy
    )
}
