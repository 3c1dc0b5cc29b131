/*
 * Animates a ScrollState back by a fixed chunk, packaged as a suspend function that ignores the
 * scope it receives.
 */
package vet.inpulse.app.analysis.ecg.views.utils.markdown

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

private class ScrollBackward(
    private val actionsScroll: ScrollState,
    private val scrollChunk: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Clamped at 0, so value 50 with chunk 120 targets 0, not -70.
        val target = (actionsScroll.value - scrollChunk).coerceAtLeast(0)
        actionsScroll.animateScrollTo(target)
    }
}
