/*
 * Renders NibpOscillometryChart inside AppTheme on a full-size Surface. It is fed chart data from
 * createNibpOscillometryChartData and a hand-built summary. Both values sit in remember blocks, so
 * recomposition reuses the same instances instead of regenerating the sample data.
 */
package test.ui.shared.charts.nibp

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.nibp.charts.NibpOscillometryChart
import vet.inpulse.app.shared.utils.createNibpOscillometryChartData
import vet.inpulse.app.theme.AppTheme
import vet.inpulse.core.models.record_data.BloodPressure
import vet.inpulse.core.models.record_data.BloodPressures
import vet.inpulse.core.models.record_data.NibpMeasurementSummary
import vet.inpulse.core.models.record_data.PulsePerMinute

/**
 * Full-size oscillometry chart of the generated sample measurement, with a 120/100/80 result.
 */
@Composable
fun NibpOscilometryChartPreview() {
    val data = remember { createNibpOscillometryChartData() }
    val summary = remember {
        // The summary has a zero measurement time and a pulse of 60.
        NibpMeasurementSummary(
            measurementTime = 0L,
            bloodPressures = BloodPressures(
                systolic = BloodPressure.Systolic(120),
                diastolic = BloodPressure.Diastolic(80),
                mean = BloodPressure.Mean(100),
            ),
            pulsePerMinute = PulsePerMinute(60),
        )
    }
    AppTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // With isInPiPMode false the chart uses its regular, non picture-in-picture layout,
            // padded 16 dp inside the surface.
            NibpOscillometryChart(
                data = data,
                summary = summary,
                isInPiPMode = false,
                modifier = Modifier.fillMaxSize().padding(16.dp),
            )
        }
    }
}
