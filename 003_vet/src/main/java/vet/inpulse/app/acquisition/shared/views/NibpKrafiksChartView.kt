/*
 * Overlays an optional blood pressure reading on the waveform chart inside one Box. The chart
 * fills the Box within 16 dp horizontal and 8 dp vertical padding, and it reports each resize
 * through onKrafiksViewResized. The reading is drawn at the bottom centre only while
 * currentBloodPressure is non-null.
 */
package vet.inpulse.app.acquisition.shared.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.nibp.views.NibpCurrentBloodPressureView
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.core.acquisition.modules.NibpState
import vet.inpulse.krafiks.WaveformViewState

@Composable
fun NibpKrafiksChartView(
    krafiksViewState: WaveformViewState,
    nibpState: NibpState,
    currentBloodPressure: String?,
    showFps: Boolean,
    onKrafiksViewResized: (SizeAndDensity) -> Unit,
    modifier: Modifier = Modifier
) {
    // Box draws its children in order, so the reading composed second sits on top of the chart.
    Box(modifier = modifier) {
        AcquisitionChartsView(
            state = krafiksViewState,
            onResized = onKrafiksViewResized,
            modifier = Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .fillMaxSize(),
            showFps = showFps,
        )
        // A null reading removes the overlay entirely, whatever nibpState holds.
        currentBloodPressure?.let {
            NibpCurrentBloodPressureView(
                modifier = Modifier.align(Alignment.BottomCenter),
                state = nibpState,
                bloodPressure = currentBloodPressure,
                textStyle = MaterialTheme.typography.labelMedium,
                color = acquisitionColorsStyle.current.temperature,
            )
        }
    }
}
