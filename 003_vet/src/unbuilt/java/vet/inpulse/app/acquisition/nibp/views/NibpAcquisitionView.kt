/*
 * Renders the NIBP acquisition screen as a stateless composable. The caller passes in all
 * measurement, device and patient data plus callbacks, and the view only derives a connection
 * label and icon and keeps one local debug-overlay toggle. In picture-in-picture mode it shows
 * just the live waveform chart and the results row. Otherwise it adds a top bar, the waveform with
 * an optional debug overlay, and the chart of all measurements, splitting the remaining height
 * 40/60. A preview feeds it ten generated oscillometry measurements and owns its own dark-mode
 * flag, which it flips through the toggle callback.
 */
package vet.inpulse.app.acquisition.nibp.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material.icons.filled.SensorsOff
import androidx.compose.material.icons.filled.Warning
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

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.connection_state_connecting
import zalnenex.app.generated.resources.connection_state_disconnected
import zalnenex.app.generated.resources.connection_state_disconnecting

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlin.uuid.Uuid

import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview

import vet.inpulse.app.acquisition.nibp.views.components.NibpTopBarView
import vet.inpulse.app.acquisition.shared.views.AcquisitionDebugView
import vet.inpulse.app.acquisition.shared.views.NibpKrafiksChartView
import vet.inpulse.app.devicePicker.views.icon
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
import vet.inpulse.krafiks.WaveformViewState
import vet.inpulse.krafiks.toFloat4
import vet.inpulse.miroza.core.device.friendlyName

/**
 * Every user action is forwarded through a callback, so the caller owns all acquisition and
 * selection state. The same krafiksViewState and onKrafiksViewResized feed the waveform chart in
 * both layouts. Because the two branches call NibpKrafiksChartView from different places,
 * switching into or out of PiP removes one chart from composition and creates the other.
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
    onAcquisitionSettingsRequest: () -> Unit,
    onToggleDarkMode: () -> Unit,
    enterPipModeRequest: () -> Unit,
) {
    // UI-only flag kept with remember, so it survives recomposition but is lost when this view
    // leaves composition. The top bar toggles it, and only the non-PiP branch reads it, so in PiP
    // the overlay is hidden while the flag keeps its value.
    var showDebugValues by remember { mutableStateOf(false) }

    // When connected, the label is the device's own friendly name, falling back to the device
    // type's friendly name when that is null; other states use a localized string. This `when` is
    // used as an expression and has no else branch, so it is exhaustive: adding a new connection
    // state will not compile until it is handled here and in the icon mapping below.
    val connectionStateMessage = when (connectionState) {
        is DeviceConnectionState.Connected -> connectionState.deviceInfo.friendlyName
            ?: connectionState.deviceInfo.deviceType.friendlyName()

        DeviceConnectionState.Connecting -> stringResource(Res.string.connection_state_connecting)
        DeviceConnectionState.Disconnected -> stringResource(Res.string.connection_state_disconnected)
        DeviceConnectionState.Disconnecting -> stringResource(Res.string.connection_state_disconnecting)
    }
    // When connected, the icon comes from the connection interface through the device picker's
    // icon extension. Disconnected is the only state shown with a warning icon.
    val connectionStateIcon = when (connectionState) {
        is DeviceConnectionState.Connected -> connectionState.iface.icon
        DeviceConnectionState.Disconnected -> Icons.Default.Warning
        DeviceConnectionState.Connecting -> Icons.Default.Sensors
        DeviceConnectionState.Disconnecting -> Icons.Default.SensorsOff
    }

    // The caller's modifier is applied here, so its size constraints decide how much height the
    // weighted children below can share.
    Column(modifier = modifier.background(MaterialTheme.colorScheme.surface)) {
        // PiP layout: weight(1f) lets the waveform take all height left after the results row,
        // which keeps its natural height. The top bar, debug overlay and measurement history are
        // omitted.
        if (isInPiPMode) {
            NibpKrafiksChartView(
                waveformViewState = krafiksViewState,
                nibpState = nibpState,
                currentBloodPressure = currentBloodPressure,
                showFps = showFps,
                onKrafiksViewResized = onKrafiksViewResized,
                modifier = Modifier.fillMaxWidth().weight(1f)
            )
            NibpResultsRowView(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                systolicResult = systolicResult,
                meanResult = meanResult,
                diastolicResult = diastolicResult,
            )
        } else {
            NibpTopBarView(
                isAutomaticMode = isAutomaticMode,
                timeUntilNextMeasurement = timeToNextNibpMeasurement,
                batteryInfo = batteryInfo,
                connectionStateMessage = connectionStateMessage,
                connectionStateIcon = connectionStateIcon,
                species = species,
                customSpeciesName = customSpeciesName,
                patientName = patientName,
                breed = breed,
                onOpenPatientInfoRequest = onOpenPatientInfoRequest,
                onFinishAcquisitionRequest = onFinishAcquisitionRequest,
                onAcquisitionSettingsRequest = onAcquisitionSettingsRequest,
                onToggleDarkMode = onToggleDarkMode,
                onToggleShowDebugValues = { showDebugValues = !showDebugValues },
                onEnterPipModeRequest = enterPipModeRequest,
            )
            // The weights 0.4 here and 0.6 on the history chart split the height left after the
            // top bar proportionally. For example, 1000 dp left gives 400 dp to the waveform and
            // 600 dp to the history.
            Box(
                modifier = modifier.weight(.4f),
                contentAlignment = Alignment.TopStart,
            ) {
                NibpKrafiksChartView(
                    waveformViewState = krafiksViewState,
                    nibpState = nibpState,
                    currentBloodPressure = currentBloodPressure,
                    showFps = showFps,
                    onKrafiksViewResized = onKrafiksViewResized,
                    modifier = Modifier.fillMaxSize()
                )
                // Drawn after the chart inside the Box, so it sits on top of the waveform in the
                // top-end corner. Its translucent gray background keeps the waveform visible
                // underneath.
                if (showDebugValues) {
                    AcquisitionDebugView(
                        modifier = Modifier.padding(end = 16.dp, top = 16.dp).clip(MaterialTheme.shapes.medium)
                            .align(Alignment.TopEnd).background(Color.Gray.copy(0.3f)),
                        debugData = debugData,
                    )
                }
            }
            // Selection is not changed here: the chart reports taps through onSelectMeasurement,
            // and the highlight only moves once the caller passes back a new
            // selectedMeasurementId.
            NibpAllChartsView(
                modifier = modifier
                    .weight(.6f)
                    .padding(vertical = 8.dp),
                nibpMeasurements = nibpMeasurements,
                onSelectMeasurement = onSelectMeasurement,
                selectedMeasurementId = selectedMeasurementId,
                drawXAxisName = true,
                systolicResult = systolicResult,
                meanResult = meanResult,
                diastolicResult = diastolicResult,
            )
        }
    }
}


/**
 * Preview with fixed sample data. All callbacks are no-ops except the dark-mode toggle.
 */
@Preview
@Composable
fun NibpAcquisitionViewPreview() {
    // Owned by the preview, so toggling through the top bar re-themes the whole preview. This
    // shows the dark-mode path without any app state.
    var isDarkMode by remember { mutableStateOf(false) }

    AppTheme(isDarkMode = isDarkMode) {
        val systolic = BloodPressure.Systolic(120)
        val mean = BloodPressure.Mean(100)
        val diastolic = BloodPressure.Diastolic(80)
        val now = Clock.System.now()

        // Builds ten entries, each keyed by a fresh random Uuid so that associate does not
        // overwrite entries with duplicate keys. All entries share the same timestamp (two minutes
        // before now), the same 120/100/80 pressures and a pulse of 60; only the generated
        // oscillometry curves differ.
        val exampleData = List(10) { createNibpOscillometryChartData() }.associate { data: OscillometryChartData ->
            val time = (now - 2.toDuration(DurationUnit.MINUTES)).toEpochMilliseconds()
            val id = Uuid.random()
            id to NibpMeasurementChartData.Loaded(
                id,
                NibpMeasurementSummary(
                    time,
                    BloodPressures(systolic, mean, diastolic, null),
                    PulsePerMinute(60),
                    null
                ),
                false,
                data
            )
        }

        // All three results are null and the state is idle, so the results row has no values to
        // show. Because the connection is Disconnected, the top bar shows the warning icon and the
        // localized disconnected label.
        NibpAcquisitionView(
            modifier = Modifier.fillMaxSize(),
            krafiksViewState = WaveformViewState(emptyList(), Color.Unspecified.toFloat4()),
            nibpState = NibpState.IDLE,
            currentBloodPressure = "120",
            systolicResult = null,
            meanResult = null,
            diastolicResult = null,
            nibpMeasurements = exampleData,
            selectedMeasurementId = null,
            batteryInfo = BatteryInfoModel(
                percentage = 87,
                isCharging = false,
                remainingCapacity = 55,
                fullCapacity = 10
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
            onAcquisitionSettingsRequest = {},
            onToggleDarkMode = { isDarkMode = !isDarkMode },
            enterPipModeRequest = {}
        )
    }
}
