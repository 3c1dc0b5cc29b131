/*
 * Gives the staggered-grid span for the item at an index.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

class ParameterItemSpan<T>(private val span: (T) -> Any, private val items: List<T>) :
    (Int) -> StaggeredGridItemSpan {
    /**
     * Throws if span returns anything other than a StaggeredGridItemSpan.
     */
    override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index]) as StaggeredGridItemSpan
}
