package vet.inpulse.app.shared.views

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.krafiks.WaveformScrollState

/**
 * Makes this element focusable and scrolls the linked [WaveformScrollState] by [scrollDistance] on
 * arrow-key presses. The element requests focus whenever the window is focused and it does not hold
 * focus yet, so key presses reach it without a prior click.
 *
 * @param scrollState scroll state to animate.
 * @param scope coroutine scope used to launch the scroll animation.
 * @param scrollDistance distance scrolled per key press.
 */
public fun Modifier.inpKeyboardScroll(
    scrollState: WaveformScrollState,
    scope: CoroutineScope,
    scrollDistance: Dp = 400.dp,
): Modifier = composed {
    val currentFocusRequester = remember {
        FocusRequester()
    }
    val hasFocusState = remember {
        mutableStateOf(false)
    }
    val localDensity = LocalDensity.current
    // Keyed on density so the pixel distance is recomputed when density changes; with 400.dp at
    // density 2 the step is 800 px.
    val scrollAmountState = remember(localDensity) {
        mutableStateOf(with(localDensity) { scrollDistance.toPx() })
    }
    val currentWindowInfo = LocalWindowInfo.current
    // Runs each time window focus toggles, regaining focus when the window is reactivated.
    LaunchedEffect(currentWindowInfo.isWindowFocused) {
        if (currentWindowInfo.isWindowFocused) {
            currentFocusRequester.requestFocus()
        }
    }
    // Re-request focus after each recomposition while the window is focused but this node is not.
    SideEffect {
        if (currentWindowInfo.isWindowFocused && !hasFocusState.value) {
            currentFocusRequester.requestFocus()
        }
    }
    Modifier
        .focusRequester(currentFocusRequester)
        .onFocusChanged {
            // Tracked so the SideEffect below requests focus only when this node has lost it.
            hasFocusState.value = it.isFocused
        }
        .focusable()
        .onPreviewKeyEvent { event ->
            val scrollDelta: (suspend () -> Unit)? = when {
                // KeyUp returns null and so is not consumed; only KeyDown, including auto-repeat,
                // scrolls.
                event.type != KeyEventType.KeyDown -> null
                // Left scrolls by the negative amount, right by the positive amount.
                event.key == Key.DirectionLeft -> {
                    { scrollState.animateScrollBy(-scrollAmountState.value) }
                }
                event.key == Key.DirectionRight -> {
                    { scrollState.animateScrollBy(scrollAmountState.value) }
                }
                else -> null
            }
            if (scrollDelta != null) {
                // The lambda runs in a coroutine so the key handler returns at once; the animation
                // continues after the event is consumed.
                scope.launch { scrollDelta() }
                // Returning true consumes the arrow key so focusable ancestors and children do not
                // also act on it.
                true
            } else {
                false
            }
        }
}
