/*
 * Lays out up to max cells as nested Rows and Columns, choosing the outer container by rowFirst
 * and handing each cell's content to itemBuilder. One counter walks the cells in fill order, so
 * max trims the tail of that order while every row and column container is still emitted. The
 * Compose scopes are wrapped as RowOrColumnScope, so one builder and one modifier factory serve
 * both orientations.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DividerDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.views.ColumnScopeImpl
import vet.inpulse.app.shared.views.HorizontalOrVerticalAlignment
import vet.inpulse.app.shared.views.RowOrColumnScope
import vet.inpulse.app.shared.views.RowScopeImpl

/**
 * Grid built from plain (non-lazy) rows and columns, filled row by row when [rowFirst]
 * is true and column by column otherwise, showing at most [max] items.
 */
@Composable
fun GridNotLazy(
    nRows: Int,
    nCols: Int,
    max: Int = nRows * nCols,
    rowFirst: Boolean = true,
    outerArrangement: Arrangement.HorizontalOrVertical = Arrangement.SpaceEvenly,
    innerArrangement: Arrangement.HorizontalOrVertical = Arrangement.SpaceEvenly,
    outerAlignment: HorizontalOrVerticalAlignment = HorizontalOrVerticalAlignment.Center,
    innerAlignment: HorizontalOrVerticalAlignment = HorizontalOrVerticalAlignment.Center,
    outerModifier: Modifier = Modifier,
    innerModifier: @Composable RowOrColumnScope.(Int) -> Modifier = { Modifier },
    useDivider: Boolean,
    dividerColor: Color = DividerDefaults.color,
    dividerThickness: Dp = DividerDefaults.Thickness,
    itemBuilder: @Composable RowOrColumnScope.(row: Int, col: Int, item: Modifier) -> Unit
) {
    // Plain local that restarts at zero on every recomposition; it counts every cell position
    // visited, shown or skipped, so it holds the cell's index in fill order.
    var item = 0
    if (rowFirst) {
        // The casts below succeed for any argument, since Arrangement.HorizontalOrVertical is both
        // Horizontal and Vertical.
        Column(
            modifier = outerModifier,
            verticalArrangement = outerArrangement as Arrangement.Vertical,
            horizontalAlignment = outerAlignment.forColumn(),
        ) {
            repeat(nRows) { row ->
                Row(
                    modifier = ColumnScopeImpl(this).innerModifier(row),
                    horizontalArrangement = innerArrangement as Arrangement.Horizontal,
                    verticalAlignment = innerAlignment.forRow(),
                ) {
                    // Example: nRows=2, nCols=3, max=4 shows all of row 0 and only column 0 of row
                    // 1; columns 1 and 2 of row 1 draw nothing, dividers included.
                    repeat(nCols) { col ->
                        if (item < max) {
                            // The builder runs in this Row's scope wrapped as RowOrColumnScope and
                            // gets a bare Modifier rather than one built from its position.
                            with(RowScopeImpl(this)) {
                                itemBuilder(row, col, Modifier)
                            }
                            // Dividers go only between cells, so the last cell of a line gets
                            // none.
                            if (useDivider && col < nCols - 1) {
                                VerticalDivider(
                                    thickness = dividerThickness,
                                    color = dividerColor
                                )
                            }
                        }
                        // Incremented outside the max check so skipped positions still advance the
                        // count.
                        item++
                    }
                }
                // Drawn between rows whatever max is, so rows left empty by max still get
                // separators; only this row-mode divider carries a shadow.
                if (useDivider && row < nRows - 1) {
                    HorizontalDivider(
                        modifier = Modifier.shadow(2.dp),
                        thickness = dividerThickness,
                        color = dividerColor
                    )
                }
            }
        }
    } else {
        // Mirrors the branch above with rows and columns swapped; innerModifier receives the
        // column index here.
        Row(
            modifier = outerModifier,
            horizontalArrangement = outerArrangement as Arrangement.Horizontal,
            verticalAlignment = outerAlignment.forRow(),
        ) {
            repeat(nCols) { col ->
                Column(
                    modifier = RowScopeImpl(this).innerModifier(col),
                    verticalArrangement = innerArrangement as Arrangement.Vertical,
                    horizontalAlignment = innerAlignment.forColumn(),
                ) {
                    // Cells fill down each column, so max=4 with nRows=3 shows column 0 fully and
                    // only the top cell of column 1.
                    repeat(nRows) { row ->
                        if (item < max) {
                            with(ColumnScopeImpl(this)) {
                                // Passed as (row, col, ...) in both modes, as the builder declares.
                                itemBuilder(row, col, Modifier)
                            }
                            if (useDivider && row < nRows - 1) {
                                HorizontalDivider(
                                    thickness = dividerThickness,
                                    color = dividerColor
                                )
                            }
                        }
                        item++
                    }
                }
                if (useDivider && col < nCols - 1) {
                    VerticalDivider(thickness = dividerThickness, color = dividerColor)
                }
            }
        }
    }
}
