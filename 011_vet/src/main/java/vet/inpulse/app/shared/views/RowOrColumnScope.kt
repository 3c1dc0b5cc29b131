package vet.inpulse.app.shared.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Scope of RowOrColumn content: the modifiers that work the same way in a row and in a column.
 */
interface RowOrColumnScope {
    /**
     * Share of the remaining space along the main axis.
     */
    fun Modifier.weight(weight: Float): Modifier

    /**
     * Fills the cross axis (height in a row, width in a column) by the given fraction.
     */
    fun Modifier.fillMaxDim(fraction: Float = 1f): Modifier
}

/**
 * All other ColumnScope members are delegated to the wrapped scope, so column content can still
 * use column-only modifiers.
 */
class ColumnScopeImpl(val scope: ColumnScope) : RowOrColumnScope, ColumnScope by scope {
    /**
     * with(scope) makes the call resolve to ColumnScope's weight with its default fill. Without
     * it, the call would pick this one-argument override and recurse.
     */
    override fun Modifier.weight(weight: Float): Modifier = with(scope) { weight(weight) }

    /**
     * In a column, the cross-axis fill is width.
     */
    override fun Modifier.fillMaxDim(fraction: Float): Modifier = this.fillMaxWidth(fraction)
}

/**
 * Cross-axis alignment of RowOrColumn: the horizontal one applies when it lays out a column, the
 * vertical one when it lays out a row.
 */
class HorizontalOrVerticalAlignment(
    private val horizontal: Alignment.Horizontal,
    private val vertical: Alignment.Vertical,
) {
    fun forColumn(): Alignment.Horizontal = horizontal

    fun forRow(): Alignment.Vertical = vertical

    companion object {
        /**
         * Each preset pairs a column choice and a row choice that mean the same place. This one is
         * start in a column and top in a row.
         */
        val topOrStart = HorizontalOrVerticalAlignment(Alignment.Start, Alignment.Top)
        val Center = HorizontalOrVerticalAlignment(Alignment.CenterHorizontally, Alignment.CenterVertically)
        /**
         * This one is start in a column but centred in a row.
         */
        val centerVerticallyOrStart = HorizontalOrVerticalAlignment(Alignment.Start, Alignment.CenterVertically)
    }
}
