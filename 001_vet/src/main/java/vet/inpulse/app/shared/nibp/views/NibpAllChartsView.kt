/*
 * Shows a centered column, spaced 8 dp, with the blood-pressure results row above the oscillometry
 * charts. The results row fades in or out with whether the measurement map is empty. The charts
 * are always present and receive the selection state and callback unchanged.
 */
package vet.inpulse.app.shared.nibp.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.uuid.Uuid
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.core.models.record_data.BloodPressureResult

@Composable
fun NibpAllChartsView(
    modifier: Modifier = Modifier,
    nibpMeasurements: Map<Uuid, NibpMeasurementChartData>,
    systolicResult: BloodPressureResult?,
    meanResult: BloodPressureResult?,
    diastolicResult: BloodPressureResult?,
    selectedMeasurementId: Uuid?,
    showFavoriteIndicator: Boolean,
    onSelectMeasurement: (Uuid) -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AnimatedVisibility(
            visible = nibpMeasurements.isNotEmpty(),
        ) {
            NibpResultsRowView(
                systolic = systolicResult,
                mean = meanResult,
                diastolic = diastolicResult,
            )
        }

        // The charts take all the height the results row leaves free. When the row hides, the
        // charts grow into its space.
        NibpOscillometryChartsView(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            nibpMeasurements = nibpMeasurements,
            selectedMeasurementId = selectedMeasurementId,
            showFavoriteIndicator = showFavoriteIndicator,
            onSelectMeasurement = onSelectMeasurement,
        )
    }
}
