/*
 * Records one table row: each cell() call appends its composable content to cells in call order,
 * and onClick holds an optional row click handler.
 */
package vet.inpulse.app.views.datatable

import androidx.compose.runtime.Composable

@Suppress("DataClassPrivateConstructor")
public data class TableRowScopeImpl internal constructor(override val rowIndex: Int) : TableRowScope {
    val cells: MutableList<@Composable (TableCellScope.() -> Unit)> = mutableListOf()
    override var onClick: (() -> Unit)? = null;

    override fun cell(content: @Composable TableCellScope.() -> Unit) {
        cells.add(content)
    }
}
