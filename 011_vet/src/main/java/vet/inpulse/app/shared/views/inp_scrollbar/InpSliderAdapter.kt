/*
 * Turns scroll state into scrollbar geometry and handles scrollbar input. InpSliderAdapter
 * converts between content offsets of an InpVerticalScrollBar and thumb positions on the track,
 * and the two modifiers send pointer input back through it. A thumb drag adds its deltas to the
 * position it started from and scrolls to the matching offset. A press on the track pages towards
 * the press point. Both modifiers launch their scrolls in the composition's coroutine scope, and
 * onDragStarted must run before onDragDelta because it resets the accumulated distance.
 */
package vet.inpulse.app.shared.views.inp_scrollbar

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Maps the scroll model onto a track of trackSize pixels: thumb length and position, and the
 * scroll offset a thumb position stands for.
 */
internal class InpSliderAdapter(
    val adapter: InpVerticalScrollBar,
    private val trackSize: Int,
    private val minHeight: Float,
    private val reverseLayout: Boolean,
    val isVertical: Boolean,
) {
    /**
     * This is the fraction of the content in view, capped at 1, and no content counts as all
     * visible. A viewport of 500 over content of 2000 gives 0.25.
     */
    private val visiblePart: Double
        get() = if (adapter.contentSize == 0.0) 1.0 else (adapter.viewportSize / adapter.contentSize).coerceAtMost(1.0)

    /**
     * On a 400 px track, a visible part of 0.25 gives a 100 px thumb. minHeight stops very long
     * content from shrinking the thumb below that floor.
     */
    val thumbSize: Double
        get() = (trackSize * visiblePart).coerceAtLeast(minHeight.toDouble())

    // Track pixels per content pixel.
    private val scrollScale: Double
        get() {
            // Thumb travel is mapped onto the scroll range. A track of 400, a thumb of 100 and a
            // maximum offset of 1500 give 300 / 1500 = 0.2. When there is nothing to scroll, the
            // scale is 1, which avoids dividing by zero.
            val extraScrollbarSpace = trackSize - thumbSize
            val extraContentSpace = adapter.maxScrollOffset
            return if (extraContentSpace == 0.0) 1.0 else extraScrollbarSpace / extraContentSpace
        }

    private val rawPosition: Double
        get() = scrollScale * adapter.scrollOffset

    /**
     * In a reversed layout, offset 0 sits at the end of the track. With the numbers above, offset
     * 0 puts the thumb at 400 - 100 - 0 = 300.
     */
    val position: Double
        get() = if (reverseLayout) trackSize - thumbSize - rawPosition else rawPosition

    val bounds: ClosedFloatingPointRange<Double>
        get() = position..position + thumbSize

    /**
     * The thumb target is the start position plus the summed deltas, not the current position.
     * This way the thumb follows the finger even while a launched scroll has not yet moved the
     * content.
     */
    private var dragStartPosition = 0.0
    private var dragDistance = 0.0

    fun onDragStarted() {
        dragStartPosition = position
        dragDistance = 0.0
    }

    /**
     * Adds a drag step and returns the thumb position the whole drag asks for.
     */
    fun onDragDelta(delta: Float): Double {
        dragDistance += delta
        return dragStartPosition + dragDistance
    }

    /**
     * Inverse of position: it undoes the reversal, divides by scrollScale and clamps the result,
     * so dragging past either end stops at 0 or at maxScrollOffset. A target of 150 with a scale
     * of 0.2 gives offset 750.
     */
    suspend fun scrollToPosition(newPosition: Double) {
        val raw = if (reverseLayout) trackSize - thumbSize - newPosition else newPosition
        adapter.scrollTo((raw / scrollScale).coerceIn(0.0, adapter.maxScrollOffset))
    }

    /**
     * Scrolls one viewport; direction is -1 towards the track start and 1 towards its end.
     */
    suspend fun scrollByPage(direction: Int) {
        // In a reversed layout the start of the track shows the end of the content, so the content
        // direction is flipped.
        val contentDirection = if (reverseLayout) -direction else direction
        adapter.scrollTo(
            (adapter.scrollOffset + contentDirection * adapter.viewportSize).coerceIn(0.0, adapter.maxScrollOffset)
        )
    }
}

/**
 * Pixels of the track the thumb covers.
 */
internal fun inpThumbPixelRange(sliderAdapter: InpSliderAdapter): IntRange {
    // The end of the range is exclusive, so a position of 300 with a thumb of 100 gives 300..399.
    val start = sliderAdapter.position.roundToInt()
    return start until start + sliderAdapter.thumbSize.roundToInt()
}

/**
 * Dragging the thumb scrolls the content; the running drag is published to interactionSource and
 * kept in draggedInteraction until it ends.
 */
internal fun Modifier.inpScrollbarDrag(
    interactionSource: MutableInteractionSource,
    draggedInteraction: MutableState<DragInteraction.Start?>,
    sliderAdapter: InpSliderAdapter,
): Modifier = composed {
    // Scrolls are launched from pointer handling into this scope, which is tied to the
    // composition.
    val coroutineScope = rememberCoroutineScope()
    val currentInteractionSource by rememberUpdatedState(interactionSource)
    val currentDraggedInteraction by rememberUpdatedState(draggedInteraction)
    val currentSliderAdapter by rememberUpdatedState(sliderAdapter)

    // Keyed on Unit, so the gesture loop survives recomposition. Fresh values come through the
    // rememberUpdatedState delegates instead.
    pointerInput(Unit) {
        awaitEachGesture {
            // requireUnconsumed = false lets the drag start even when another handler has already
            // consumed the down event.
            val down = awaitFirstDown(requireUnconsumed = false)
            val interaction = DragInteraction.Start()
            // tryEmit does not suspend inside the pointer handler. draggedInteraction keeps the
            // start so it can be paired later with its Stop or Cancel.
            currentInteractionSource.tryEmit(interaction)
            currentDraggedInteraction.value = interaction
            // The adapter is read once per gesture, so every step of one drag works against the
            // same adapter.
            val adapter = currentSliderAdapter
            adapter.onDragStarted()
            val completed = drag(down.id) { change ->
                val delta = change.positionChange().let { if (adapter.isVertical) it.y else it.x }
                // Each step launches its own scroll, and the steps are not awaited.
                val target = adapter.onDragDelta(delta)
                coroutineScope.launch { adapter.scrollToPosition(target) }
                change.consume()
            }
            // drag returns false when the pointer was cancelled or consumed elsewhere, and that
            // case is reported as Cancel rather than Stop.
            val end = if (completed) DragInteraction.Stop(interaction) else DragInteraction.Cancel(interaction)
            currentInteractionSource.tryEmit(end)
            currentDraggedInteraction.value = null
        }
    }
}

/**
 * Pressing the track outside the thumb scrolls page by page towards the press until the thumb
 * reaches it or the press ends.
 */
internal fun Modifier.inpScrollOnPressTrack(
    isVertical: Boolean,
    sliderAdapter: InpSliderAdapter,
): Modifier = composed {
    val coroutineScope = rememberCoroutineScope()
    val currentSliderAdapter by rememberUpdatedState(sliderAdapter)

    // Keyed on isVertical, so a change of axis restarts the gesture loop with the new axis.
    pointerInput(isVertical) {
        awaitEachGesture {
            val down = awaitFirstDown()
            val pressOffset = (if (isVertical) down.position.y else down.position.x).toDouble()
            // Paging runs in its own coroutine so it can repeat while this handler waits for the
            // release.
            val job = coroutineScope.launch {
                var firstPage = true
                while (true) {
                    val adapter = currentSliderAdapter
                    // Bounds are read again on every pass because the thumb moves. With the thumb
                    // at 0..100 and a press at 250, paging goes towards the end until the bounds
                    // contain 250. A press inside the thumb ends the loop before any page.
                    val bounds = adapter.bounds
                    if (pressOffset in bounds) break
                    adapter.scrollByPage(if (pressOffset < bounds.start) -1 else 1)
                    // The first repeat waits 300 ms and later repeats wait 100 ms.
                    delay(if (firstPage) 300L else 100L)
                    firstPage = false
                }
            }
            waitForUpOrCancellation()
            // Releasing or cancelling the press stops paging at once.
            job.cancel()
        }
    }
}
