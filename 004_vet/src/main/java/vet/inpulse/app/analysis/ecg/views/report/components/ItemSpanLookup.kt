/*
 * Turns a per-item span function into a lookup that gives a StaggeredGridItemSpan for each list
 * position.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

private class ItemSpanLookup(
    private val span: (Any?) -> StaggeredGridItemSpan, private val items: List<Any?>
) : (Int) -> StaggeredGridItemSpan {
    /**
     * An index outside items throws before span is ever called.
     */
    override fun invoke(index: Int) = span(items[index])
}
