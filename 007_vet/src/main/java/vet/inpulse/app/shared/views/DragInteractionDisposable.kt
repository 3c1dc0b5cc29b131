/*
 * Cancels any drag still recorded as started when a Compose disposable effect ends, so listeners
 * of the interaction source see that drag finish.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class DragInteractionDisposable(
  private val dragInteraction: MutableState<DragInteraction.Start?>,
  private val interactionSource: MutableInteractionSource,
) : DisposableEffectResult {
  override fun dispose() {
    dragInteraction.value?.let {
      interactionSource.tryEmit(DragInteraction.Cancel(it))
      // Clearing the state makes a repeated dispose call emit nothing.
      dragInteraction.value = null
    }
  }
}
