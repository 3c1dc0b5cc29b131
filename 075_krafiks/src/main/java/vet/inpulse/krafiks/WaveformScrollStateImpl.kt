/*
 * Keeps an integer scroll position clamped between zero and max. Scroll deltas pass through an
 * inner Compose ScrollableState, and the sign is inverted before onScroll sees them. Sub-pixel
 * remainders carry over in an accumulator, so slow drags still move the position. Raw deltas,
 * scroll blocks and scrollTo all take this same path.
 */
package vet.inpulse.krafiks

import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.roundToInt

class WaveformScrollStateImpl: WaveformScrollState {

    override var scrollPosition: Int by mutableStateOf(0)
    override var max: Int by mutableStateOf(0)
    override var viewportSize: Int by mutableStateOf(0)
    override var contentSize: Int by mutableStateOf(0)

    // Fractional part of the scroll delta not yet applied to scrollPosition
    private var accumulator = 0f

    /**
     * Returns value of [ScrollableState.isScrollInProgress] of inner [ScrollableState] instance
     */
    override val isScrollInProgress: Boolean
        get() = scrollableState.isScrollInProgress

    /**
     * Applies incoming scroll deltas to [scrollPosition], with the sign inverted
     */
    private val scrollableState = ScrollableState { forward ->
        -onScroll(-forward)
    }

    /**
     * For example, at position 10 with max 100, forward 2.6 moves to 13 and leaves -0.4 in
     * accumulator. At 98, forward 5 is clamped to 100 and reports 2 consumed.
     */
    private fun onScroll(forward: Float): Float {
        val absolute = scrollPosition + forward + accumulator
        val newValue = absolute.coerceIn(0f, max.toFloat())
        val changed = absolute != newValue
        val consumed = newValue - scrollPosition
        val consumedInt = consumed.roundToInt()
        scrollPosition += consumedInt
        accumulator = consumed - consumedInt
        // Avoid floating-point rounding error
        return if (changed) consumed else forward
    }

    override fun dispatchRawDelta(delta: Float): Float =
        scrollableState.dispatchRawDelta(delta)

    override suspend fun scroll(
        scrollPriority: MutatePriority,
        block: suspend ScrollScope.() -> Unit
    ) {
        scrollableState.scroll(scrollPriority, block)
    }

    override suspend fun scrollTo(value: Int): Float {
        // The delta is negated so that, after the inner state inverts it, onScroll receives value
        // minus scrollPosition.
        return scrollBy(-(value - scrollPosition).toFloat())
    }
}
