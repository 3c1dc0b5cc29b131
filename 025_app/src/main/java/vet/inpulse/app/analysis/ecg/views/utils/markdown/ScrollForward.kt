/*
 * Animates a ScrollState forward by a fixed chunk, packaged as a suspend function that ignores its
 * scope argument.
 */
package vet.inpulse.app.analysis.ecg.views.utils.markdown

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.CoroutineScope

private class ScrollForward(
    private val actionsScroll: ScrollState,
    private val scrollChunk: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Clamped at maxValue, so value 900, chunk 200 and maxValue 1000 give a target of 1000.
        val target = (actionsScroll.value + scrollChunk)
            .coerceAtMost(actionsScroll.maxValue)
        actionsScroll.animateScrollTo(target)
    }
}
