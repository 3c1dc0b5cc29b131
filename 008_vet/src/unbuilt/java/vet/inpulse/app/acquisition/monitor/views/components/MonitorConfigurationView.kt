/*
 * Builds the monitor configuration screen as a scrollable settings list with three sections:
 * navigation rows that call the caller's open-request callbacks, an audio section for the beep
 * source, and a summary-charts section of segmented choices for ECG/PPG speed, ECG gain and
 * capnography speed. Current selections come in as parameters and each pick is handed straight to
 * a callback, so the screen keeps no copy of any setting. Its only internal state is the measured
 * width, which sets the layout flags, and the list scroll state, which the scrollbar also reads.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Icon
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
import zalnenex.app.generated.resources.alert_configuration
import zalnenex.app.generated.resources.audio
import zalnenex.app.generated.resources.beep_source_info
import zalnenex.app.generated.resources.capno_speed
import zalnenex.app.generated.resources.chart_display
import zalnenex.app.generated.resources.ecg_gain
import zalnenex.app.generated.resources.ecg_ppg_speed
import zalnenex.app.generated.resources.nibp_acquisition_mode
import zalnenex.app.generated.resources.power_grid_frequency
import zalnenex.app.generated.resources.selected
import zalnenex.app.generated.resources.summary_charts
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.settings.views.SettingsSectionItemView
import vet.inpulse.app.settings.views.SettingsSectionView
import vet.inpulse.app.shared.acquisition.data.CapnoSpeed
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SettingsSingleChoiceSegmentedButtonsView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.acquisition.modules.BeepSource
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * The caller owns every setting. The view only displays the passed values and forwards user picks.
 * Two width thresholds control layout. For example, at 500 dp the item rows keep title and choices
 * side by side but the chart rows go compact; at 400 dp both flags are on; at 600 dp neither is.
 */
@Composable
fun MonitorConfigurationView(
    modifier: Modifier = Modifier,
    beepSource: BeepSource,
    summaryEcgPpgSpeed: EcgSpeed,
    summaryEcgGain: EcgGain,
    summaryCapnoSpeed: CapnoSpeed,
    onOpenNibpModeRequest: () -> Unit,
    onOpenAlertConfigurationRequest: () -> Unit,
    onOpenPowerGridFrequencySettingsRequest: () -> Unit,
    onOpenChartPrioritySettingsRequest: () -> Unit,
    onSelectedBeepSourceChanged: (BeepSource) -> Unit,
    onSelectedSummaryEcgPpgSpeedChanged: (EcgSpeed) -> Unit,
    onSelectedSummaryEcgGainChanged: (EcgGain) -> Unit,
    onSelectedSummaryCapnoSpeedChanged: (CapnoSpeed) -> Unit,
) {
    // The same list state drives the LazyColumn and, through the adapter below, the scrollbar, so
    // the thumb follows the list's real scroll position.
    val scrollState = rememberLazyListState()
    val scroll = inpRememberLazyListScrollbarAdapter(scrollState)

    // Narrow widths stack item content below the title and compact the chart options
    var viewWidth by remember { mutableStateOf(0.dp) }
    // Keying remember on viewWidth rebuilds the derived flag whenever the width changes; below 440
    // dp the audio row stacks its choices under the title.
    val useColumn by remember(viewWidth) { derivedStateOf { viewWidth < 440.dp } }
    // Recomputed on every recomposition; widths under 580 dp make each summary-chart row use its
    // override layout.
    val compactMode = viewWidth < 580.dp

    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = Alignment.TopCenter
    ) {
        // Writing the measured width during composition triggers a recomposition of the outer
        // scope. Because the state starts at 0 dp, the first pass always has both flags on; the
        // real width takes over on the next pass.
        viewWidth = maxWidth

        LazyColumn(
            state = scrollState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The untitled first section holds only navigation rows. Each row passes its click
            // straight to the matching request callback and changes nothing here.
            SettingsSectionView {
                OpenNibpModeSettingsView(onOpenNibpModeRequest)
                SettingsSectionItemView(
                    title = stringResource(Res.string.alert_configuration).toAnnotatedString(),
                    onClick = onOpenAlertConfigurationRequest,
                )
                SettingsSectionItemView(
                    title = stringResource(Res.string.power_grid_frequency).toAnnotatedString(),
                    onClick = onOpenPowerGridFrequencySettingsRequest,
                )
                OpenChartPrioritySettingsView(onOpenChartPrioritySettingsRequest)
            }

            // The audio section is the only part that uses the stacking flag rather than compact
            // mode.
            SettingsSectionView(
                title = { Text(stringResource(Res.string.audio)) },
            ) {
                // The info text is resolved here and passed in as a plain string, so the audio
                // view itself only resolves its row title.
                OpenAudioSettingsView(
                    selectedBeepTextInfo = stringResource(Res.string.beep_source_info),
                    useColumn = useColumn,
                    beepSource = beepSource,
                    onSelectedBeepSourceChanged = onSelectedBeepSourceChanged
                )
            }

            // All three chart rows share compact mode. Their options come from each enum's entries
            // in declaration order, and each button is labelled with the raw constant name.
            SettingsSectionView(
                title = { Text(stringResource(Res.string.summary_charts)) },
            ) {
                SettingsSectionItemView(
                    title = stringResource(Res.string.ecg_ppg_speed).toAnnotatedString(),
                    override = compactMode,
                    belowLeading = {
                        SettingsSingleChoiceSegmentedButtonsView(
                            list = EcgSpeed.entries,
                            selectedItem = summaryEcgPpgSpeed,
                            customLabel = { it.name },
                            onSelectedItemChanged = onSelectedSummaryEcgPpgSpeedChanged
                        )
                    },
                )
                SettingsSectionItemView(
                    title = stringResource(Res.string.ecg_gain).toAnnotatedString(),
                    override = compactMode,
                    belowLeading = {
                        SettingsSingleChoiceSegmentedButtonsView(
                            list = EcgGain.entries,
                            selectedItem = summaryEcgGain,
                            customLabel = { it.name },
                            onSelectedItemChanged = onSelectedSummaryEcgGainChanged
                        )
                    },
                )
                SettingsSectionItemView(
                    title = stringResource(Res.string.capno_speed).toAnnotatedString(),
                    override = compactMode,
                    belowLeading = {
                        SettingsSingleChoiceSegmentedButtonsView(
                            list = CapnoSpeed.entries,
                            selectedItem = summaryCapnoSpeed,
                            customLabel = { it.name },
                            onSelectedItemChanged = onSelectedSummaryCapnoSpeedChanged
                        )
                    },
                )
            }
        }

        // The scrollbar is drawn after the list inside the same box, so it sits on top at the
        // right edge. It stays visible even when the list is not being scrolled.
        InpScrollbarView(
            adapter = scroll,
            modifier = Modifier.align(Alignment.CenterEnd),
            alwaysVisible = true
        )
    }
}

/**
 * A segmented row for choosing the beep source, with a short explanatory text below it. The
 * leading icon has a null content description, so accessibility services treat it as decorative.
 */
@Composable
fun OpenAudioSettingsView(
    selectedBeepTextInfo: String,
    useColumn: Boolean,
    beepSource: BeepSource,
    onSelectedBeepSourceChanged: (BeepSource) -> Unit
) {
    Column {
        SettingsSectionItemView(
            title = stringResource(Res.string.selected).toAnnotatedString(),
            override = useColumn,
            leading = { Icon(Icons.Default.Notifications, contentDescription = null) },
            belowLeading = {
                SettingsSingleChoiceSegmentedButtonsView(
                    list = BeepSource.entries,
                    selectedItem = beepSource,
                    customLabel = { it.name },
                    onSelectedItemChanged = onSelectedBeepSourceChanged
                )
            },
        )

        // The small body style and the side and bottom padding set the explanation apart from the
        // row above.
        Text(
            text = selectedBeepTextInfo,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * A single navigation row whose only behaviour is to call the supplied request when tapped.
 */
@Composable
fun OpenChartPrioritySettingsView(
    onOpenChartPrioritySettingsRequest: () -> Unit
) {
    SettingsSectionItemView(
        title = stringResource(Res.string.chart_display).toAnnotatedString(),
        onClick = onOpenChartPrioritySettingsRequest,
        leading = { Icon(Icons.Default.List, contentDescription = null) },
    )
}

/**
 * Opens the NIBP acquisition mode settings through the given callback. The Column wraps just one
 * row, so it adds no extra layout beyond that row.
 */
@Composable
fun OpenNibpModeSettingsView(onOpenNibpModeSettingsRequest: () -> Unit) {
    Column {
        SettingsSectionItemView(
            title = stringResource(Res.string.nibp_acquisition_mode).toAnnotatedString(),
            onClick = onOpenNibpModeSettingsRequest,
            leading = { Icon(Icons.Default.Favorite, contentDescription = null) },
        )
    }
}

/**
 * Renders the screen with fixed sample values and no-op callbacks. Because the callbacks drop
 * every pick, the selections shown in the preview never change.
 */
@Preview()
@Composable
fun MonitorAcquisitionConfigurationViewPreview() {
    MaterialTheme {
        MonitorConfigurationView(
            beepSource = BeepSource.LOCAL,
            summaryEcgPpgSpeed = EcgSpeed.MM_25,
            summaryCapnoSpeed = CapnoSpeed.MM_6_25,
            summaryEcgGain = EcgGain.TIMES_1,
            onOpenNibpModeRequest = {},
            onOpenAlertConfigurationRequest = {},
            onOpenPowerGridFrequencySettingsRequest = {},
            onOpenChartPrioritySettingsRequest = {},
            onSelectedBeepSourceChanged = {},
            onSelectedSummaryEcgPpgSpeedChanged = {},
            onSelectedSummaryEcgGainChanged = {},
            onSelectedSummaryCapnoSpeedChanged = {}
        )
    }
}
