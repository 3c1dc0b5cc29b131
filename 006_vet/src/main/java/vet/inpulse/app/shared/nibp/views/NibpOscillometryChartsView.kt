/*
 * Shows NIBP measurement charts in an adaptive staggered grid, newest first, or a centered message
 * when there are none. Selection belongs to the caller: each card compares its resultId with
 * selectedMeasurementId and reports taps through onSelectMeasurement. The highlight therefore
 * moves only when the caller passes a new id back in.
 */
package vet.inpulse.app.shared.nibp.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowSizeClass
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.currentOrThrow

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.no_charts_available

import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.app.shared.nibp.charts.ResultChartItemView

/**
 * Only the map's values are shown and its keys are never read, so a card is matched to the
 * selection by its resultId, not by its key.
 */
@Composable
fun NibpOscillometryChartsView(
    modifier: Modifier = Modifier,
    nibpMeasurements: Map<Uuid, NibpMeasurementChartData>,
    selectedMeasurementId: Uuid?,
    showFavoriteIndicator: Boolean,
    onSelectMeasurement: (Uuid) -> Unit,
) {
    Column(
        modifier = modifier
            .background(
                color = MaterialTheme.colorScheme.surface
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (nibpMeasurements.isNotEmpty()) {
            // This throws if no window size class has been provided above this composable in the
            // composition.
            val windowSizeClass: WindowSizeClass = LocalWindowSizeClass.currentOrThrow
            // The value is a minimum column width, not a fixed one. With 8 dp spacing, a 360 dp
            // compact window gives (360+8)/(290+8), or 1 column, and a 900 dp wide window gives
            // (900+8)/(400+8), or 2 columns of about 446 dp.
            val sizeCol =
                if (windowSizeClass.widthSizeClass == WindowWidthSizeClass.Compact) 290.dp else 400.dp
            // Sort measurements by time (most recent first)
            val sortedItems = remember(nibpMeasurements) {
                // The sort is stable, so measurements with equal times keep the map's value order.
                nibpMeasurements.values.toList().sortedByDescending { it.measurementTime }
            }

            // The weight makes the grid take the Column's remaining height, which the caller must
            // bound.
            LazyVerticalStaggeredGrid(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                columns = StaggeredGridCells.Adaptive(sizeCol),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalItemSpacing = 8.dp,
            ) {
                items(sortedItems) { measurementData ->
                    val isSelected = measurementData.resultId == selectedMeasurementId

                    // The grid gives its items an unbounded height, so the chart card gets the
                    // same fixed height as in the record profile.
                    ResultChartItemView(
                        modifier = Modifier.fillMaxWidth().height(240.dp),
                        item = measurementData,
                        isSelected = isSelected,
                        isFavorite = measurementData.isFavorite,
                        showFavoriteIndicator = showFavoriteIndicator,
                        onSelectedMeasurement = onSelectMeasurement,
                    )
                }
            }
        } else {
            // The weight lets the Box fill the remaining height, so the message sits centered both
            // vertically and horizontally.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(Res.string.no_charts_available),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
