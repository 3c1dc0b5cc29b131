/*
 * Builds the monitor's configuration panel in Compose as a scrollable list of settings sections.
 * Every setting value comes in from the caller, and every change goes back out through a callback,
 * so the view keeps only layout and scroll state. MonitorConfigurationView measures its own width
 * with BoxWithConstraints and derives two width flags from it. Those flags switch the capno speed
 * buttons to icons and stack the audio row on narrow screens. The other composables here build
 * individual rows that it places into its sections, and the preview renders an empty theme.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AreaChart
import androidx.compose.material.icons.filled.ExposureNeg1
import androidx.compose.material.icons.filled.ExposureNeg2
import androidx.compose.material.icons.filled.ExposurePlus1
import androidx.compose.material.icons.filled.ExposurePlus2
import androidx.compose.material.icons.filled.ExposureZero
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.HeartBroken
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
import zalnenex.app.generated.resources.acquisition_settings
import zalnenex.app.generated.resources.capno_speed
import zalnenex.app.generated.resources.chart_display
import zalnenex.app.generated.resources.ecg_gain
import zalnenex.app.generated.resources.ecg_ppg_speed
import zalnenex.app.generated.resources.nibp_acquisition_mode
import zalnenex.app.generated.resources.selected
import zalnenex.app.generated.resources.selected_beep_audio
import zalnenex.app.generated.resources.selected_beep_auto_audio_info
import zalnenex.app.generated.resources.selected_beep_ecg_audio_info
import zalnenex.app.generated.resources.selected_beep_ppg_audio_info

import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview

import vet.inpulse.app.analysis.ecg.views.shared.EcgGainSelectorView
import vet.inpulse.app.analysis.ecg.views.shared.EcgSpeedSelectorView
import vet.inpulse.app.settings.views.OpenAcquisitionAlarmsBySpeciesSettingsView
import vet.inpulse.app.settings.views.OpenPowerGridFrequencySettingsView
import vet.inpulse.app.settings.views.SettingsSectionItemView
import vet.inpulse.app.settings.views.SettingsSectionView
import vet.inpulse.app.shared.acquisition.data.CapnoSpeed
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.SettingsSingleChoiceSegmentedButtonsView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.acquisition.modules.BeepSource
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * The beep source, ECG/PPG speed, gain and capno speed are all read from parameters, and each
 * choice is reported through the matching callback. The caller must pass the new value back for a
 * selection to visibly move.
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
    // One list state drives both the LazyColumn and the scrollbar adapter, so the scrollbar
    // follows the list's scroll position.
    val listState = rememberLazyListState()

    val scrollbarAdapter = inpRememberLazyListScrollbarAdapter(
        listState = listState
    )

    // Starts at 0.dp, so on the first composition both compactMode and useColumn are true until
    // BoxWithConstraints stores the measured width.
    var viewWidth by remember { mutableStateOf(0.dp) }
    // Narrow layouts show capno speeds as icons instead of labels
    val compactMode = viewWidth < 580.dp
    // Keyed on viewWidth and wrapped in derivedStateOf. Its 440.dp threshold is lower than
    // compactMode's 580.dp, so at 500.dp the capno buttons show icons while the audio row stays
    // horizontal.
    val useColumn by remember(viewWidth) {
        derivedStateOf {
            viewWidth < 440.dp
        }
    }

    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = Alignment.TopCenter
    ) {
        // Stores the incoming constraint so that the width flags react to resizing. mutableStateOf
        // ignores writes of an equal value, so only a real width change triggers recomposition.
        viewWidth = maxWidth

        LazyColumn(
            state = listState,
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {

            // These navigation rows only invoke their callbacks; opening the target screens is
            // left to the caller.
            SettingsSectionView {
                OpenNibpModeSettingsView(onOpenNibpModeRequest)

                OpenAcquisitionAlarmsBySpeciesSettingsView(onOpenAlertConfigurationRequest)

                OpenPowerGridFrequencySettingsView(onOpenPowerGridFrequencySettingsRequest)

                OpenChartPrioritySettingsView(onOpenChartPrioritySettingsRequest)
            }

            SettingsSectionView(
                title = { Text(stringResource(Res.string.selected_beep_audio)) },
            ) {
                // This when is exhaustive over the three BeepSource entries, so adding a source
                // will not compile until it has an info string here.
                val selectedBeepTextInfo = when (beepSource) {
                    BeepSource.ECG -> stringResource(Res.string.selected_beep_ecg_audio_info)
                    BeepSource.PPG -> stringResource(Res.string.selected_beep_ppg_audio_info)
                    BeepSource.AUTO -> stringResource(Res.string.selected_beep_auto_audio_info)
                }
                OpenAudioSettingsView(
                    selectedBeepTextInfo = selectedBeepTextInfo,
                    useColumn = useColumn,
                    beepSource = beepSource,
                    onSelectedBeepSourceChanged = onSelectedBeepSourceChanged,
                )
            }


            SettingsSectionView(
                title = { Text(stringResource(Res.string.acquisition_settings)) },
            ) {
                // Both ECG selectors offer every enum entry, in the enum's declaration order, and
                // report the choice straight to the caller's callback.
                SettingsSectionItemView(
                    title = stringResource(Res.string.ecg_ppg_speed).toAnnotatedString(),
                    content = {
                        EcgSpeedSelectorView(
                            itemSelected = summaryEcgPpgSpeed,
                            items = EcgSpeed.entries,
                            onItemSelectedChanged = onSelectedSummaryEcgPpgSpeedChanged
                        )
                    }
                )

                SettingsSectionItemView(
                    title = stringResource(Res.string.ecg_gain).toAnnotatedString(),
                    content = {
                        EcgGainSelectorView(
                            itemSelected = summaryEcgGain,
                            items = EcgGain.entries,
                            onItemSelectedChanged = onSelectedSummaryEcgGainChanged
                        )
                    }
                )

                // Unlike the ECG rows, capno speed uses the trailingContent slot and fills the
                // available width.
                SettingsSectionItemView(
                    title = stringResource(Res.string.capno_speed).toAnnotatedString(),
                    trailingContent = {
                        SettingsSingleChoiceSegmentedButtonsView(
                            modifier = Modifier.fillMaxWidth(),
                            items = CapnoSpeed.entries,
                            itemSelected = summaryCapnoSpeed,
                            itemTextProvider = { speed ->
                                if (!compactMode) speed.displayText else ""
                            },
                            itemIconProvider = { speed ->
                                if (compactMode) {
                                    // The five speeds map in order onto the -2, -1, 0, +1, +2
                                    // icons, so SPEED_3 sits in the middle. The when is
                                    // exhaustive, so a new CapnoSpeed entry needs its own icon
                                    // here.
                                    val icon = when (speed) {
                                        CapnoSpeed.SPEED_1 -> Icons.Default.ExposureNeg2
                                        CapnoSpeed.SPEED_2 -> Icons.Default.ExposureNeg1
                                        CapnoSpeed.SPEED_3 -> Icons.Default.ExposureZero
                                        CapnoSpeed.SPEED_4 -> Icons.Default.ExposurePlus1
                                        CapnoSpeed.SPEED_5 -> Icons.Default.ExposurePlus2
                                    }
                                    // The icon has no content description, so in compact mode the
                                    // tooltip is the only place where the speed's text appears.
                                    InpTooltipView(
                                        tooltip = speed.displayText,
                                        content = {
                                            Icon(
                                                imageVector = icon,
                                                contentDescription = null,
                                                modifier = Modifier.size(20.dp)
                                            )
                                        }
                                    )
                                }
                            },
                            onItemSelectedChanged = onSelectedSummaryCapnoSpeedChanged
                        )
                    }
                )
            }
        }

        // Declared after the list inside the same box, so it is drawn over the list's right edge.
        // alwaysVisible keeps it shown when the list is idle.
        InpScrollbarView(
            adapter = scrollbarAdapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            alwaysVisible = true,
        )
    }
}

/**
 * Builds the beep source row plus an explanatory line beneath it. useColumn switches only the item
 * row to vertical layout, and the segmented buttons label each option with the raw enum name.
 */
@Composable
fun OpenAudioSettingsView(
    selectedBeepTextInfo : String,
    useColumn: Boolean,
    beepSource: BeepSource,
    onSelectedBeepSourceChanged: (BeepSource) -> Unit,
) {
    Column {
        SettingsSectionItemView(
            title = stringResource(Res.string.selected).toAnnotatedString(),
            vertical = useColumn,
            leadingContent = {
                Icon(
                    imageVector = Icons.Default.HeartBroken,
                    contentDescription = null,
                )
            },
            content = {
                SettingsSingleChoiceSegmentedButtonsView(
                    items = BeepSource.entries,
                    itemSelected = beepSource,
                    onItemSelectedChanged = { source ->
                        onSelectedBeepSourceChanged(source)
                    },
                    itemTextProvider = { source -> source.name }
                )
            }
        )

        // Sits outside the item row, so the caller's info text shows below it whether the row is
        // laid out vertically or horizontally.
        Text(
            text = selectedBeepTextInfo,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * A single tappable row with no content slot. vertical is fixed to false, so it ignores the width
 * flags used elsewhere.
 */
@Composable
fun OpenChartPrioritySettingsView(
    onOpenChartPrioritySettingsRequest: () -> Unit
) {
    SettingsSectionItemView(
        title = stringResource(Res.string.chart_display).toAnnotatedString(),
        vertical = false,
        leadingContent = {
            Icon(
                imageVector = Icons.Default.AreaChart,
                contentDescription = null,
            )
        },
        onClick = onOpenChartPrioritySettingsRequest,
    )
}

/**
 * A Column holding one tappable row that forwards clicks to the given callback. The caller passes
 * its onOpenNibpModeRequest positionally into this differently named parameter.
 */
@Composable
fun OpenNibpModeSettingsView(
    onOpenNibpModeSettingsRequest: () -> Unit,
) {
    Column {
        SettingsSectionItemView(
            title = stringResource(Res.string.nibp_acquisition_mode).toAnnotatedString(),
            vertical = false,
            leadingContent = {
                Icon(
                    imageVector = Icons.Default.Favorite,
                    contentDescription = null,
                )
            },
            onClick = onOpenNibpModeSettingsRequest
        )
    }
}

/**
 * Composes only an empty MaterialTheme, so nothing from this file appears in the preview.
 */
@Preview
@Composable
fun MonitorAcquisitionConfigurationViewPreview() {
    MaterialTheme {

    }
}
