/*
 * Chooses between a column and a row layout and animates the swap, so a caller writes one content
 * lambda against RowOrColumnScope. The caller's modifier goes on the animated container, while the
 * inner layouts get an empty Modifier.
 */
package vet.inpulse.app.shared.views

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Lays out [content] in a [Column] when [useColumn] is true and in a [Row] otherwise,
 * animating the switch between the two.
 */
@Composable
fun RowOrColumn(
    useColumn: Boolean,
    modifier: Modifier = Modifier,
    alignment: HorizontalOrVerticalAlignment = HorizontalOrVerticalAlignment.topOrStart,
    arrangement: Arrangement.HorizontalOrVertical = Arrangement.SpaceEvenly,
    content: @Composable (RowOrColumnScope.() -> Unit),
) {
    // AnimatedContent keys on useColumn; while a switch animates, both layouts can be composed at
    // once, so content may run twice.
    AnimatedContent(targetState = useColumn, modifier = modifier) { showInColumn ->
        if (showInColumn) {
            // Both casts of arrangement always succeed, because Arrangement.HorizontalOrVertical
            // extends both Arrangement.Vertical and Arrangement.Horizontal.
            Column(
                modifier = Modifier,
                verticalArrangement = arrangement as Arrangement.Vertical,
                horizontalAlignment = alignment.forColumn(),
            ) {
                // Wraps the column's receiver so content sees the shared scope type in either
                // layout.
                val scope: RowOrColumnScope = ColumnScopeImpl(this)
                scope.content()
            }
        } else {
            Row(
                modifier = Modifier,
                horizontalArrangement = arrangement as Arrangement.Horizontal,
                verticalAlignment = alignment.forRow(),
            ) {
                val scope: RowOrColumnScope = RowScopeImpl(this)
                scope.content()
            }
        }
    }
}
