/*
 * Renders the audio settings screen as one scrolling list with three sections (ECG beeps,
 * monitoring and alerts), each holding sliders and a play/stop test row. Every displayed value
 * comes from the parameters, and each slider reports changes only through its matching callback,
 * so the caller owns all state. The measured width decides whether slider rows stack under their
 * titles. playingSection, compared against each section's enum constant, decides which test row
 * shows as playing. A vertical scrollbar shares the list's scroll state and is drawn over its
 * right edge.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.audio_playing
import zalnenex.app.generated.resources.beep_frequency
import zalnenex.app.generated.resources.beep_volume
import zalnenex.app.generated.resources.frequency_band
import zalnenex.app.generated.resources.frequency_band_description
import zalnenex.app.generated.resources.test_sound
import org.jetbrains.compose.resources.stringResource
import kotlin.math.roundToInt
import vet.inpulse.app.settings.viewModels.AudioTestSection
import vet.inpulse.app.shared.settings.data.BeepFrequency
import vet.inpulse.app.shared.settings.data.MonitoringAudioSettings
import vet.inpulse.app.shared.settings.data.Volume
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.RangeSliderView
import vet.inpulse.app.shared.views.SliderView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter

/**
 * Spacing in Hz used two ways: for rounding the single beep-frequency slider's values, and as the
 * step handed to the band range slider. With this spacing, 437 Hz becomes 440.
 */
private const val FREQUENCY_STEP_HZ = 10f

@Composable
fun AudioSettingsView(
    modifier: Modifier = Modifier,
    ecgFrequency: BeepFrequency,
    ecgVolume: Volume,
    monitoring: MonitoringAudioSettings,
    alertsVolume: Volume,
    onEcgFrequencyChanged: (BeepFrequency) -> Unit,
    onEcgVolumeChanged: (Volume) -> Unit,
    onMonitoringBandChanged: (Float, Float) -> Unit,
    onMonitoringVolumeChanged: (Volume) -> Unit,
    onAlertsVolumeChanged: (Volume) -> Unit,
    playingSection: AudioTestSection?,
    onToggleTest: (AudioTestSection) -> Unit
) {
    // viewWidth starts at 0.dp, so useColumn is true until the first measured width arrives.
    // Widths below 610.dp stack each slider under its title, while a width of 700.dp puts them
    // side by side.
    var viewWidth by remember { mutableStateOf(0.dp) }
    val useColumn by remember(viewWidth) { derivedStateOf { viewWidth < 610.dp } }
    val lazyListState = rememberLazyListState()
    // Built from the same lazyListState as the LazyColumn, so the scrollbar reflects and drives
    // the list's scroll position.
    val rememberAdapterScroll = inpRememberLazyListScrollbarAdapter(lazyListState)

    BoxWithConstraints(modifier) {
        // Writes the box's maximum width on each composition, so useColumn is recomputed whenever
        // the available width changes.
        viewWidth = maxWidth
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp),
            state = lazyListState,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // ── Section 1: ECG ────────────────────────────────────────────
            SettingsSectionView {
                FrequencySliderItem(
                    frequency = ecgFrequency,
                    useColumn = useColumn,
                    onFrequencyChanged = onEcgFrequencyChanged
                )
                VolumeSliderItem(
                    volume = ecgVolume,
                    useColumn = useColumn,
                    onVolumeChanged = onEcgVolumeChanged
                )
                // Each test row compares the single playingSection value with its own section, so
                // at most one row appears as playing. A null value leaves all three rows idle.
                TestSoundItem(
                    isPlaying = playingSection == AudioTestSection.ECG,
                    onToggle = { onToggleTest(AudioTestSection.ECG) }
                )
            }

            // ── Section 2: Monitoring ─────────────────────────────────────
            SettingsSectionView {
                Text(
                    text = stringResource(Res.string.frequency_band_description),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.bodySmall
                )
                // Unlike the other rows, this one ignores useColumn; FrequencyBandItem always lays
                // out as a column.
                FrequencyBandItem(
                    monitoring = monitoring,
                    onBandChanged = onMonitoringBandChanged
                )
                VolumeSliderItem(
                    volume = monitoring.volume,
                    useColumn = useColumn,
                    onVolumeChanged = onMonitoringVolumeChanged
                )
                TestSoundItem(
                    isPlaying = playingSection == AudioTestSection.MONITORING,
                    onToggle = { onToggleTest(AudioTestSection.MONITORING) }
                )
            }

            // ── Section 3: Alerts ─────────────────────────────────────────
            SettingsSectionView {
                VolumeSliderItem(
                    volume = alertsVolume,
                    useColumn = useColumn,
                    onVolumeChanged = onAlertsVolumeChanged
                )
                TestSoundItem(
                    isPlaying = playingSection == AudioTestSection.ALERTS,
                    onToggle = { onToggleTest(AudioTestSection.ALERTS) }
                )
            }
        }

        // Placed after the list inside the same box, so it is drawn on top of the list, aligned to
        // the centre of the right edge.
        InpScrollbarView(
            adapter = rememberAdapterScroll,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true
        )
    }
}

// ── Helpers ──────────────────────────────────────────────────────────────────

@Composable
private fun FrequencySliderItem(
    frequency: BeepFrequency,
    useColumn: Boolean,
    onFrequencyChanged: (BeepFrequency) -> Unit
) {
    // The trailing label rounds the stored value for display, so 437.6 shows as "438".
    SettingsSectionItemView(
        trailingIcon = { ValueLabel(frequency.value.roundToInt().toString()) },
        title = stringResource(Res.string.beep_frequency).toAnnotatedString(),
        useColumn = useColumn
    ) {
        // In a column the slider spans the full width. Side by side, weight(1f) gives it whatever
        // space the title leaves.
        val modifier = if (useColumn) Modifier.fillMaxWidth() else Modifier.weight(1f)
        SliderView(
            modifier = modifier,
            value = frequency.value,
            valueRange = frequency.minValue..frequency.maxValue,
            getItemText = { v, _ -> "${v.roundToInt()} Hz" },
            getEdgeText = { it.roundToInt().toString() },
            onValueChange = { newValue: Float ->
                onFrequencyChanged(frequency.copy(value = snapToStep(newValue)))
            }
        )
    }
}

@Composable
private fun VolumeSliderItem(
    volume: Volume,
    useColumn: Boolean,
    onVolumeChanged: (Volume) -> Unit
) {
    SettingsSectionItemView(
        trailingIcon = { ValueLabel(toPercentText(volume.value)) },
        title = stringResource(Res.string.beep_volume).toAnnotatedString(),
        useColumn = useColumn
    ) {
        val modifier = if (useColumn) Modifier.fillMaxWidth() else Modifier.weight(1f)
        SliderView(
            modifier = modifier,
            value = volume.value,
            valueRange = volume.minValue..volume.maxValue,
            getItemText = { v, _ -> toPercentText(v) },
            getEdgeText = { toPercentText(it) },
            onValueChange = { newValue: Float ->
                onVolumeChanged(volume.copy(value = newValue))
            }
        )
    }
}

@Composable
private fun FrequencyBandItem(
    monitoring: MonitoringAudioSettings,
    onBandChanged: (Float, Float) -> Unit
) {
    SettingsSectionItemView(
        trailingIcon = {
            ValueLabel(
                "${monitoring.bandMinHz.roundToInt()} – ${monitoring.bandMaxHz.roundToInt()}"
            )
        },
        title = stringResource(Res.string.frequency_band).toAnnotatedString(),
        useColumn = true
    ) {
        Box(Modifier.fillMaxWidth()) {
            // The allowed range is fixed at 200 to 1500 Hz whatever the stored band is. The caller
            // hears only through onValueChangeFinished, receiving the lower bound first and the
            // upper bound second.
            RangeSliderView(
                value = monitoring.bandMinHz..monitoring.bandMaxHz,
                valueRange = 200f..1500f,
                enabled = true,
                onValueChangeFinished = { min, max -> onBandChanged(min, max) },
                step = FREQUENCY_STEP_HZ
            )
        }
    }
}

@Composable
private fun ValueLabel(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurface.copy(.6f),
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * Scales a fraction to a whole percent, so 0.456 becomes "46%".
 */
private fun toPercentText(value: Float): String = "${(value * 100).roundToInt()}%"

/**
 * Divides by the step, rounds to the nearest whole number and multiplies back. For 445, 44.5
 * rounds to 45 (roundToInt rounds ties upward), giving 450.
 */
private fun snapToStep(value: Float): Float =
    ((value / FREQUENCY_STEP_HZ).roundToInt() * FREQUENCY_STEP_HZ)

@Composable
private fun TestSoundItem(
    isPlaying: Boolean,
    onToggle: () -> Unit
) {
    // The icon is highlighted with the primary colour while playing; otherwise it keeps the
    // surrounding content colour.
    val tint = if (isPlaying) MaterialTheme.colorScheme.primary else LocalContentColor.current
    // The whole row is the toggle, and the same callback fires whether sound is starting or
    // stopping; the caller decides which by comparing with playingSection. The title also switches
    // between the test and playing strings.
    SettingsSectionItemView(
        trailingIcon = {
            Icon(
                imageVector = if (isPlaying) Icons.Default.Stop else Icons.Default.PlayArrow,
                contentDescription = null,
                tint = tint
            )
        },
        title = stringResource(
            if (isPlaying) Res.string.audio_playing else Res.string.test_sound
        ).toAnnotatedString(),
        onClick = onToggle,
    )
}
