/*
 * Turns arrow, page and home/end key presses into animated waveform scrolls and reports whether
 * the key was consumed. Each handled key selects a suspend lambda that is launched in the given
 * scope, so the handler returns without waiting for the animation. The step is read from the
 * shared state only when the animation starts.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vet.inpulse.krafiks.WaveformScrollState

internal class ScrollKeyListener(
  private val scope: CoroutineScope,
  private val scrollState: WaveformScrollState,
  private val scrollAmountState: MutableState<Float>,
) : (KeyEvent) -> Boolean {
  override fun invoke(event: KeyEvent): Boolean {
    // Key-up and other event types pass through unconsumed.
    if (event.type != KeyEventType.KeyDown) return false

    val scrollDelta: suspend () -> Unit = when (event.key) {
      Key.DirectionDown, Key.DirectionRight ->
        { -> scrollState.animateScrollBy(value = -scrollAmountState.value) }
      Key.DirectionUp, Key.DirectionLeft ->
        { -> scrollState.animateScrollBy(value = scrollAmountState.value) }
      Key.PageDown ->
        { -> scrollState.animateScrollBy(value = scrollAmountState.value * -5) }
      Key.PageUp ->
        { -> scrollState.animateScrollBy(value = scrollAmountState.value * 5) }
      Key.MoveHome ->
        { -> scrollState.animateScrollBy(value = scrollState.scrollPosition.toFloat()) }
      Key.MoveEnd ->
        { -> scrollState.animateScrollBy(value = -(scrollState.max - scrollState.scrollPosition).toFloat()) }
      else -> return false
    }
    scope.launch { scrollDelta() }
    return true
  }
}
