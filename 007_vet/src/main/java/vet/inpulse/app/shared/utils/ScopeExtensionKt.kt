/*
 * Runs a block after the next frame by first waiting for one frame callback.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.runtime.withFrameMillis
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun CoroutineScope.onNextFrame(block: () -> Unit) {
  launch {
    withFrameMillis {  }
    block()
  }
}
