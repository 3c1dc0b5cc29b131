/*
 * Adapts a Compose RowScope to RowOrColumnScope, forwarding RowScope members and weight to the
 * wrapped scope.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.Modifier

class RowScopeImpl(val scope: RowScope) : RowOrColumnScope, RowScope by scope {
    override fun Modifier.weight(weight: Float): Modifier = with(scope) { weight(weight) }

    /**
     * In a row, the cross axis is height.
     */
    override fun Modifier.fillMaxDim(fraction: Float): Modifier = this.fillMaxHeight(fraction)
}
