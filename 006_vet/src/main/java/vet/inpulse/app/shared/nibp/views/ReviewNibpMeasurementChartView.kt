/*
 * Shows the review panel for one NIBP measurement: a Box whose main area picks a chart, a spinner
 * or a "no charts" message from the state of nibpSelectedChartData, with an action bar laid over
 * its bottom-end corner. The view holds no state of its own; it renders what the caller passes and
 * forwards user actions through the callbacks.
 */
package vet.inpulse.app.shared.nibp.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.no_charts_available
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.app.shared.nibp.charts.NibpOscillometryChart

@Composable
fun ReviewNibpMeasurementChartView(
    modifier: Modifier,
    nibpSelectedChartData: NibpMeasurementChartData,
    isPerformingProcedure: Boolean,
    isFavoriteEnabled: Boolean,
    isInPiPMode: Boolean,
    onDeleteMeasurement: (measurementId: Uuid) -> Unit,
    onFavoriteMeasurement: (measurementId: Uuid) -> Unit,
    onCloseRequest: () -> Unit,
    onOpenOnlineChartRequest: () -> Unit,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // Only one of chart, spinner or message is drawn, chosen by the subtype of
        // nibpSelectedChartData.
        when (nibpSelectedChartData) {
            is NibpMeasurementChartData.Loaded -> {
                // The chart fills the whole box and gets isInPiPMode, so it can adapt itself to
                // picture-in-picture.
                NibpOscillometryChart(
                    data = nibpSelectedChartData.chartData,
                    summary = nibpSelectedChartData.summary,
                    isInPiPMode = isInPiPMode,
                    modifier = Modifier.fillMaxSize(),
                )
            }

            is NibpMeasurementChartData.Loading -> {
                // A fixed 48dp spinner centred in the box, whatever the box's size.
                CircularProgressIndicator(
                    modifier = Modifier
                        .size(48.dp)
                        .align(Alignment.Center),
                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                )
            }

            is NibpMeasurementChartData.NoData -> {
                Text(
                    modifier = Modifier
                        .align(Alignment.Center),
                    text = stringResource(Res.string.no_charts_available),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        // In picture-in-picture the action bar is left out entirely, so none of the action
        // callbacks can fire from this view then.
        if (isInPiPMode.not()) {
            // Drawn after the chart inside the Box, so it paints over it; alpha 0.7 lets the chart
            // show through. The bar receives the whole chart state, not just an id. It reports a
            // nullable id for favoriting, and a null id is dropped here instead of being
            // forwarded.
            NibpResultActionsBarView(
                modifier = Modifier
                    .alpha(0.7f)
                    .clip(shape = MaterialTheme.shapes.medium)
                    .background(color = MaterialTheme.colorScheme.surface)
                    .align(Alignment.BottomEnd),
                measurement = nibpSelectedChartData,
                isPerformingProcedure = isPerformingProcedure,
                isFavoriteEnabled = isFavoriteEnabled,
                onDeleteMeasurement = onDeleteMeasurement,
                onFavoriteMeasurement = { id -> if (id != null) onFavoriteMeasurement(id) },
                onCloseRequest = onCloseRequest,
                onOpenOnlineChartRequest = onOpenOnlineChartRequest,
            )
        }
    }
}
