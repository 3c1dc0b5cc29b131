/*
 * Adapts a per-item span function to lookup by index, as lazy staggered grids expect, applying it
 * to the item at that position.
 */
package vet.inpulse.app.logs.views

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

internal class LogLevelItemSpan(
    private val span: (Any) -> StaggeredGridItemSpan,
    private val items: List<Any>,
) : (Int) -> StaggeredGridItemSpan {
    override fun invoke(it: Int): StaggeredGridItemSpan {
        return span(items[it])
    }

}
