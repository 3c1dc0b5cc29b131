/*
 * Supplies a composable for staggered grid items that draws the loaded chart at a given index as a
 * full-width, 200 dp view with glide lines but without indexes or legend.
 */
package vet.inpulse.app.shared.nibp.charts

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ResultChartItemContent(private val items: List<NibpMeasurementChartData.Loaded>) {
    @Composable
    operator fun invoke(scope: LazyStaggeredGridItemScope, idx: Int) {
        // The index must lie within the list; an out-of-range index throws.
        val item = items[idx] as NibpMeasurementChartData.Loaded
        // The remembered empty lambda keeps the same callback instance across recompositions.
        ResultChartItemView(
            modifier = Modifier
                .fillMaxWidth()
                .height(200.dp),
            loadedChartData = item,
            drawIndexes = false,
            drawLegend = false,
            drawGlideLines = true,
            // no-op callback
            remember { {} },
        )
    }
}
