/*
 * Builds the Compose panel for an acquisition monitor's device settings, with ECG and PPG gain
 * sliders, an HRV source switch and a chart priority heading. The panel holds no state of its own.
 * Current values come in as parameters and every user change goes out through a callback, so the
 * caller must store the new value and recompose for a control to move. GainSlider and
 * HrvSourceSelector both use SettingsTitle for their headings and are laid out by
 * DeviceAcquisitionSettings.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.pulse_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.acquisition.monitor.data.HrvSource
import vet.inpulse.app.shared.utils.MonitorAcquisitionChartType
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.shared.utils.toString

@Composable
fun SettingsTitle(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(4.dp),
        color = MaterialTheme.colorScheme.onSurface,
        style = MaterialTheme.typography.titleSmall,
    )
}

/**
 * Controlled slider: it draws `value` and only forwards drags to onValueChange, so with the
 * default no-op callback the thumb snaps back. The text beside it shows the same value formatted
 * with decimalCount = 1.
 */
@Composable
fun GainSlider(
    title: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    onValueChange: (Float) -> Unit = {},
) {
    Column {
        SettingsTitle(title)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Slider(
                modifier = Modifier.width(200.dp),
                value = value,
                onValueChange = onValueChange,
                valueRange = range,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = value.toString(decimalCount = 1),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * Maps a two-state switch onto HrvSource: checked means ECG and unchecked means PPG. Because
 * `checked` is computed as equality with ECG, any source other than ECG shows as unchecked.
 */
@Composable
fun HrvSourceSelector(
    hrvSource: HrvSource,
    onHrvSourceChange: (HrvSource) -> Unit = {},
) {
    Column {
        SettingsTitle("VFC")
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The thumb uses the solid ECG or PPG colour from acquisitionColorsStyle, and the
            // track uses the same colour at 0.3 alpha, so the switch colour tells which source is
            // active.
            Switch(
                checked = hrvSource == HrvSource.ECG,
                onCheckedChange = {
                    onHrvSourceChange(if (it) HrvSource.ECG else HrvSource.PPG)
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = acquisitionColorsStyle.current.ecg,
                    checkedTrackColor = acquisitionColorsStyle.current.ecg.copy(alpha = 0.3f),
                    uncheckedThumbColor = acquisitionColorsStyle.current.ppg,
                    uncheckedTrackColor = acquisitionColorsStyle.current.ppg.copy(alpha = 0.3f),
                ),
            )
            Text(
                text = if (hrvSource == HrvSource.ECG) {
                    "FC"
                } else {
                    // The ECG case uses a literal label, while the PPG case loads a string
                    // resource, so only this branch follows resource localisation.
                    stringResource(Res.string.pulse_text)
                },
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * `modifier` has no default and comes after defaulted parameters, so callers must pass it, in
 * practice by name. The gain defaults of 1f fall inside both slider ranges.
 */
@Composable
fun DeviceAcquisitionSettings(
    ecgGain: Float = 1f,
    onEcgGainChange: (Float) -> Unit = {},
    ppgGain: Float = 1f,
    onPpgGainChange: (Float) -> Unit = {},
    onChartPriorityChange: (List<MonitorAcquisitionChartType>) -> Unit = {},
    hrvSource: HrvSource = HrvSource.ECG,
    onHrvSourceChange: (HrvSource) -> Unit = {},
    modifier: Modifier,
) {
    // Sets onSurface as the content colour so Text calls without an explicit colour, such as the
    // panel title, still contrast with the surface background.
    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onSurface) {
        Column(
            modifier = modifier
                .background(MaterialTheme.colorScheme.surface)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Configurações da Aquisição",
                style = MaterialTheme.typography.titleLarge,
            )
            // divider
            Spacer(
                Modifier.height(1.dp)
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant)
            )
            // Top alignment keeps the two columns level at their headings, even though the left
            // column is much taller.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column {
                    // The ranges differ: ECG gain runs from 0.5 to 10, and PPG gain runs from 0.1
                    // to 10.
                    GainSlider("Ganho ECG", ecgGain, 0.5f..10f, onEcgGainChange)
                    GainSlider("Ganho PPG", ppgGain, 0.1f..10f, onPpgGainChange)
                    HrvSourceSelector(hrvSource, onHrvSourceChange)
                }
                Column {
                    SettingsTitle("Prioridade dos gráficos")
                }
            }
        }
    }
}
