/*
 * Optional contract for painting an overlay from a state onto a draw scope, with a text measurer.
 */
package vet.inpulse.krafiks

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer

public interface ComposeOverlay<T> {

    public fun drawOverlay(state: T, canvas: DrawScope, textMeasurer: TextMeasurer)
}
