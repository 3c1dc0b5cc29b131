/*
 * Maps a grid index to the staggered-grid span that span returns for that index's item.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

class PatientProfileItemSpan(private val span: (Any?) -> StaggeredGridItemSpan, private val items: List<Any?>) : Function1<Int, StaggeredGridItemSpan> {
    override fun invoke(index: Int): StaggeredGridItemSpan {
        return span(items[index])
    }
}
