/*
 * Builds the non-invasive blood pressure acquisition screen in Compose. It shows a live waveform
 * chart with the current pressure, and below it either a results row in picture-in-picture mode or
 * a top bar plus a panel with every measurement's chart. All acquisition data comes in as
 * parameters, and every user action leaves through a callback, so the caller owns that state. The
 * only state kept here is whether the debug overlay is shown. A preview fills the screen with ten
 * generated sample measurements.
 */
package vet.inpulse.app.acquisition.nibp.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import org.jetbrains.compose.ui.tooling.preview.Preview

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.uuid.Uuid

import vet.inpulse.app.acquisition.nibp.views.components.NibpTopBarView
import vet.inpulse.app.acquisition.shared.views.AcquisitionDebugView
import vet.inpulse.app.acquisition.shared.views.NibpKrafiksChartView
import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.app.shared.nibp.charts.OscillometryChartData
import vet.inpulse.app.shared.nibp.views.NibpAllChartsView
import vet.inpulse.app.shared.nibp.views.NibpResultsRowView
import vet.inpulse.app.shared.utils.createNibpOscillometryChartData
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.app.theme.AppTheme
import vet.inpulse.core.acquisition.modules.NibpState
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.record_data.BloodPressure
import vet.inpulse.core.models.record_data.BloodPressureResult
import vet.inpulse.core.models.record_data.BloodPressures
import vet.inpulse.core.models.record_data.NibpMeasurementSummary
import vet.inpulse.core.models.record_data.PulsePerMinute
import vet.inpulse.krafiks.toFloat4
import vet.inpulse.krafiks.WaveformViewState

/**
 * Holds no acquisition state of its own, so any change to measurements, selection or mode must
 * come from the caller through new parameter values. The caller must also react to the callbacks,
 * since nothing here updates the displayed data.
 */
@Composable
fun NibpAcquisitionView(
    modifier: Modifier = Modifier,

    krafiksViewState: WaveformViewState,
    nibpState: NibpState,
    currentBloodPressure: String,
    nibpMeasurements: Map<Uuid, NibpMeasurementChartData>,
    systolicResult: BloodPressureResult?,
    meanResult: BloodPressureResult?,
    diastolicResult: BloodPressureResult?,
    selectedMeasurementId: Uuid?,
    batteryInfo: BatteryInfoModel?,
    connectionState: DeviceConnectionState,
    isAutomaticMode: Boolean,
    timeToNextNibpMeasurement: Duration?,

    species: KnownSpecies,
    customSpeciesName: String?,
    patientName: String,
    breed: String?,

    showFps: Boolean,

    debugData: AcquisitionDebugData,

    isInPiPMode: Boolean,

    onOpenPatientInfoRequest: () -> Unit,
    onKrafiksViewResized: (SizeAndDensity) -> Unit,
    onSelectMeasurement: (Uuid) -> Unit,
    onFinishAcquisitionRequest: () -> Unit,
    onToggleDarkMode: () -> Unit,
    enterPipModeRequest: () -> Unit,
) {
    // The debug overlay flag lives only in this composition and is not passed up to the caller. It
    // survives recomposition but resets to hidden whenever the view leaves the composition.
    var showDebugValues by remember { mutableStateOf(false) }

    // The surface-colored background sits on the outer column, so both branches share it.
    Column(modifier = modifier.background(MaterialTheme.colorScheme.surface)) {
        // In picture-in-picture mode the live chart and the results row are the only content. The
        // top bar, the debug overlay and the per-measurement charts are not shown. The debug flag
        // is kept but has no effect until the normal layout returns.
        if (isInPiPMode) {
            // render only the current chart and the results row

            NibpKrafiksChartView(
                krafiksViewState = krafiksViewState,
                nibpState = nibpState,
                currentBloodPressure = currentBloodPressure,
                showFps = showFps,
                onKrafiksViewResized = onKrafiksViewResized,
                modifier = Modifier.fillMaxWidth().weight(1f)
            )

            // The three results are passed through unchanged, including when they are null. How
            // nulls are displayed is left to the row view.
            NibpResultsRowView(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                systolic = systolicResult,
                mean = meanResult,
                diastolic = diastolicResult,
            )
        } else {
            // render the normal view
            NibpTopBarView(
                isAutomaticMode = isAutomaticMode,
                timeToNextNibpMeasurement = timeToNextNibpMeasurement,
                batteryInfo = batteryInfo,
                connectionStateMessage = connectionState.title,
                connectionStateIcon = connectionState.icon,
                species = species,
                customSpeciesName = customSpeciesName,
                patientName = patientName,
                breed = breed,
                onOpenPatientInfoRequest = onOpenPatientInfoRequest,
                onFinishAcquisitionRequest = onFinishAcquisitionRequest,
                onToggleDarkMode = onToggleDarkMode,
                onShowDebugValuesLongClick = { showDebugValues = !showDebugValues },
                enterPipModeRequest = enterPipModeRequest,
            )

            // This weight of 0.4 and the 0.6 on the charts panel split the height left under the
            // top bar 40/60. For example, 1000 dp remaining gives 400 dp to the live chart and 600
            // dp to the charts panel.
            Box(modifier = modifier.weight(0.4f)) {
                // The chart fills the whole box, so a debug overlay drawn later in the same box
                // sits on top of it.
                NibpKrafiksChartView(
                    krafiksViewState = krafiksViewState,
                    nibpState = nibpState,
                    currentBloodPressure = currentBloodPressure,
                    showFps = showFps,
                    onKrafiksViewResized = onKrafiksViewResized,
                    modifier = Modifier.fillMaxSize()
                )

                // Toggled by the long-click callback given to the top bar. When shown, the overlay
                // is pinned to the top-end corner with 16 dp of inset. Its translucent gray
                // background keeps the chart visible beneath it.
                if (showDebugValues) {
                    AcquisitionDebugView(
                        modifier = Modifier
                            .padding(top = 16.dp, end = 16.dp)
                            .clip(MaterialTheme.shapes.medium)
                            .align(Alignment.TopEnd)
                            // a gray background with alpha
                            .background(Color.Gray.copy(alpha = 0.3f)),
                        debugData = debugData
                    )
                }
            }

            // The favorite indicator is turned off on this screen. The selected id is passed
            // through for the panel to use. Taps on a measurement are forwarded unchanged to
            // onSelectMeasurement, so selection only changes if the caller supplies a new
            // selectedMeasurementId.
            NibpAllChartsView(
                modifier = modifier
                    .weight(0.6f)
                    .padding(vertical = 8.dp),
                nibpMeasurements = nibpMeasurements,
                systolicResult = systolicResult,
                meanResult = meanResult,
                diastolicResult = diastolicResult,
                selectedMeasurementId = selectedMeasurementId,
                showFavoriteIndicator = false,
                onSelectMeasurement = onSelectMeasurement,
            )

        }
    }
}

/**
 * Renders the normal, non-picture-in-picture layout with fixed sample values and callbacks that do
 * nothing, except for the dark-mode toggle.
 */
@Preview
@Composable
fun NibpAcquisitionViewPreview() {
    // Kept locally so the top bar's dark-mode action re-themes the preview through AppTheme.
    var isDarkMode by remember { mutableStateOf(false) }
    AppTheme(isDarkMode) {

        // Every sample measurement reuses these values: 120/100/80 with a pulse of 60.
        val diastolic = BloodPressure.Diastolic(80)
        val mean = BloodPressure.Mean(100)
        val systolic = BloodPressure.Systolic(120)

        val now = Clock.System.now()
        // gerar 10 amostras aleatórias wraped em loaded
        val exampleData = List<OscillometryChartData>(10) { createNibpOscillometryChartData() }.associate {
            // Each of the ten entries gets the same timestamp, two minutes before the preview is
            // composed, so they do not differ by time.
            val createdAt = now - 2.minutes
            // Each entry is keyed by a freshly generated id. The map therefore ends up with ten
            // entries, unless two generated ids were equal, in which case associate keeps the
            // later one. The same id is also stored as the entry's resultId.
            val id = Uuid.random()
            id to NibpMeasurementChartData.Loaded(
                resultId = id,
                summary = NibpMeasurementSummary(
                    createdAt.toEpochMilliseconds(),
                    BloodPressures(systolic, mean, diastolic),
                    pulsePerMinute = PulsePerMinute(60),
                ),
                isFavorite = false,
                chartData = it
            )
        }

        // The results are null, the debug data is empty and the device is disconnected. The live
        // chart view state has no charts, so the live area shows no waveform, while the charts
        // panel is filled from the ten samples.
        NibpAcquisitionView(
            modifier = Modifier.fillMaxSize(),
            krafiksViewState = WaveformViewState(
                charts = listOf(),
                backgroundColor = Color.Unspecified.toFloat4()
            ),
            nibpState = NibpState.IDLE,
            currentBloodPressure = "120",
            nibpMeasurements = exampleData,
            systolicResult = null,
            meanResult = null,
            diastolicResult = null,
            selectedMeasurementId = null,
            batteryInfo = BatteryInfoModel(
                charge = 87,
                isCharging = false,
                durationInMinutes = 55,
                tempKelvinTimes10 = null
            ),
            connectionState = DeviceConnectionState.Disconnected,
            isAutomaticMode = false,
            timeToNextNibpMeasurement = null,
            species = KnownSpecies.UNKNOWN,
            customSpeciesName = "TOMAAA",
            patientName = "Qualquer",
            breed = null,

            showFps = true,

            debugData = AcquisitionDebugData.empty,

            isInPiPMode = false,

            onOpenPatientInfoRequest = {},
            onKrafiksViewResized = {},
            onSelectMeasurement = {},
            onFinishAcquisitionRequest = {},
            onToggleDarkMode = { isDarkMode = !isDarkMode },
            enterPipModeRequest = {}
        )
    }

}
