/*
 * Maps a grid index to the staggered-grid span that span returns for that item.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

internal class ItemSpanSelector(
    private val span: (Any?) -> Any?, private val items: List<*>
) : (Int) -> StaggeredGridItemSpan {

    override fun invoke(it: Int): StaggeredGridItemSpan {
        // If span yields anything other than a StaggeredGridItemSpan, this cast throws
        // ClassCastException.
        return span(items[it]) as StaggeredGridItemSpan
    }
}
