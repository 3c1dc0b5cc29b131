/*
 * Turns left and right arrow key presses into scrolls of a WaveformScrollState and keeps the
 * element focused while its window is focused. The modifier chain registers a focus requester,
 * tracks focus in hasFocus, makes the element focusable and intercepts key events first. Two
 * effects request focus, and hasFocus keeps the side effect from requesting it again once held.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.focusable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
 * composed gives each use its own remembered requester and state; scrollStep becomes pixels, so
 * 400.dp at density 2 scrolls 800 px per press.
 */
fun Modifier.inpKeyboardScroll(scrollState: WaveformScrollState, scope: CoroutineScope, scrollStep: Dp = 400.dp): Modifier = composed {
    val focusRequester = remember { FocusRequester() }
    val windowInfo = LocalWindowInfo.current
    var hasFocus by remember { mutableStateOf(false) }

    val density = LocalDensity.current
    // Scroll step in pixels, recomputed only when the density changes
    val scrollAmount by remember(density) { mutableStateOf(with(density) { scrollStep.toPx() }) }

    // Re-runs on every window focus change; freeing focus on blur lets the element take it back
    // when the window returns.
    LaunchedEffect(windowInfo.isWindowFocused) {
        if (windowInfo.isWindowFocused) {
            focusRequester.requestFocus()
        } else {
            focusRequester.freeFocus()
        }
    }
    // Runs after each recomposition, reclaiming focus whenever the window is focused but this
    // element is not.
    SideEffect {
        if (windowInfo.isWindowFocused && !hasFocus) {
            focusRequester.requestFocus()
        }
    }

    this
        .focusRequester(focusRequester)
        .onFocusChanged { hasFocus = it.isFocused }
        .focusable()
        .onPreviewKeyEvent { keyEvent ->
            if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Arrow keys return true so the event is consumed; any other key, and any key-up,
            // returns false and passes on.
            when (keyEvent.key) {
                Key.DirectionLeft -> {
                    // The scroll is launched without waiting, so quick repeated presses can start
                    // overlapping scroll coroutines.
                    scope.launch {
                        scrollState.scroll(-scrollAmount)
                    }
                    true
                }
                Key.DirectionRight -> {
                    scope.launch {
                        scrollState.scroll(scrollAmount)
                    }
                    true
                }
                else -> false
            }
        }
}
