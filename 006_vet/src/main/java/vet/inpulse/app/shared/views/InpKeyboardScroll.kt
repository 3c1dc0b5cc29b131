package vet.inpulse.app.shared.views

import androidx.compose.foundation.gestures.scrollBy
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
 * Adds keyboard-driven scrolling to any composable with an attached [WaveformScrollState].
 *
 * The modifier installs its own `focusable` + `onPreviewKeyEvent` and requests focus
 * whenever the window is focused.
 *
 * Supported keys:
 * - `→` / `↓` — scroll forward by [keyboardScrollAmount]
 * - `←` / `↑` — scroll backward by [keyboardScrollAmount]
 * - `PgDn`     — scroll forward by a page
 * - `PgUp`     — scroll backward by a page
 * - `Home`     — jump to leftmost position
 * - `End`      — jump to rightmost position
 */
fun Modifier.inpKeyboardScroll(
    scrollState: WaveformScrollState,
    scope: CoroutineScope,
    keyboardScrollAmount: Dp = 400.dp,
): Modifier = composed {
    val focusRequester = remember { FocusRequester() }
    val windowInfo = LocalWindowInfo.current
    var hasFocus by remember { mutableStateOf(false) }
    val density = LocalDensity.current
    // The px value is recomputed only when density changes. A new keyboardScrollAmount with the
    // same density keeps the old value.
    val scrollAmount by remember(density) {
        with(density) { mutableStateOf(keyboardScrollAmount.toPx()) }
    }

    // Auto-focus the composable when the window is focused
    LaunchedEffect(windowInfo.isWindowFocused) {
        if (windowInfo.isWindowFocused) {
            // Yielding lets the focus modifiers attach before the request. The request is wrapped
            // because it throws if no focus target is attached yet.
            kotlinx.coroutines.yield()
            runCatching { focusRequester.requestFocus() }
        }
    }
    // Immediate focus after layout
    SideEffect {
        // Runs after every successful composition, so focus is retaken on the next recomposition
        // whenever the window is focused but this node has lost it.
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
            val scrollDelta: suspend () -> Unit = when (keyEvent.key) {
                Key.DirectionDown, Key.DirectionRight -> {
                    { scrollState.scrollBy(scrollAmount) }
                }
                Key.DirectionUp, Key.DirectionLeft -> {
                    { scrollState.scrollBy(-scrollAmount) }
                }
                Key.PageDown -> {
                    { scrollState.scrollBy(maxOf(scrollState.viewportSize * 0.9f, scrollAmount)) }
                }
                Key.PageUp -> {
                    { scrollState.scrollBy(-maxOf(scrollState.viewportSize * 0.9f, scrollAmount)) }
                }
                Key.MoveHome -> {
                    { scrollState.scrollTo(0) }
                }
                Key.MoveEnd -> {
                    { scrollState.scrollTo(scrollState.max) }
                }
                else -> return@onPreviewKeyEvent false
            }
            // Scrolling suspends, so it runs in the caller's scope; the handler returns at once
            // and the key counts as consumed before the scroll ends.
            scope.launch { scrollDelta() }
            true
        }
}
