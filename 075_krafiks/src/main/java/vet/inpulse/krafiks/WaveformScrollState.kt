package vet.inpulse.krafiks

import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.remember

/**
 * [WaveformScrollState] stores the scroll position of a waveform together with
 * the sizes that bound it.
 *
 * This is created by [rememberWaveformScrollState] function.
 */
@Stable
interface WaveformScrollState: ScrollableState {

    /**
     * Current offset in whole units. Scrolling keeps it within 0..[max], but assigning it directly
     * is not clamped. Fractional scroll deltas are held back until they add up to a whole unit.
     */
    var scrollPosition: Int

    /**
     * [max] value that [scrollPosition] can reach
     */
    var max: Int

    /**
     * [viewportSize] this state is scrolling within
     */
    var viewportSize: Int

    /**
     * real size of the content inside scroll modifier (even if outside of max constraints).
     */
    var contentSize: Int

    /**
     * Scrolls to [value] and returns the amount of scroll consumed.
     */
    suspend fun scrollTo(value: Int): Float
}

/**
 * Creates and remembers a [WaveformScrollState].
 */
@Composable
fun rememberWaveformScrollState(): WaveformScrollState = remember { WaveformScrollStateImpl() }
