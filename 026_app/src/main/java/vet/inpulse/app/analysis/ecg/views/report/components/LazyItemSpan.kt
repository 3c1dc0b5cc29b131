/*
 * Maps a list index to a staggered grid span by passing that item to span.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

class LazyItemSpan(
    private val span: (Any?) -> StaggeredGridItemSpan,
    private val items: List<*>,
) : (Int) -> StaggeredGridItemSpan {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index])
}
