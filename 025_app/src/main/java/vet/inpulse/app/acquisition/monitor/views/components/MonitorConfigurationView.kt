/*
 * Builds a scrollable monitor configuration screen that keeps no settings state of its own. Every
 * current value arrives as a parameter, and every change or navigation request goes back out
 * through a callback. The width measured by BoxWithConstraints drives two layout switches. Below
 * 440dp the beep source row stacks vertically, and below 580dp the capnography speed buttons swap
 * their text labels for icons with tooltips. The sections sit in a LazyColumn, and a scrollbar
 * overlay shares the same list state so it follows the list position.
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
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.ExposureNeg1
import androidx.compose.material.icons.filled.ExposureNeg2
import androidx.compose.material.icons.filled.ExposurePlus1
import androidx.compose.material.icons.filled.ExposurePlus2
import androidx.compose.material.icons.filled.ExposureZero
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
import org.jetbrains.compose.ui.tooling.preview.Preview
import org.jetbrains.compose.resources.stringResource
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.audio
import zalnenex.app.generated.resources.temperature
import zalnenex.app.generated.resources.summary
import zalnenex.app.generated.resources.selected
import zalnenex.app.generated.resources.selected_beep_ecg_audio_info
import zalnenex.app.generated.resources.selected_beep_ppg_audio_info
import zalnenex.app.generated.resources.selected_beep_auto_audio_info
import zalnenex.app.generated.resources.chart_display
import zalnenex.app.generated.resources.nibp_acquisition_mode
import zalnenex.app.generated.resources.ecg_ppg_speed
import zalnenex.app.generated.resources.ecg_gain
import zalnenex.app.generated.resources.capno_speed
import vet.inpulse.app.analysis.ecg.views.shared.EcgGainSelectorView
import vet.inpulse.app.analysis.ecg.views.shared.EcgSpeedSelectorView
import vet.inpulse.app.settings.views.SettingsSectionItemView
import vet.inpulse.app.settings.views.SettingsSectionView
import vet.inpulse.app.settings.views.OpenAcquisitionAlarmsBySpeciesSettingsView
import vet.inpulse.app.settings.views.OpenAudioSettingsView as OpenAudioSettingsRowView
import vet.inpulse.app.settings.views.OpenPowerGridFrequencySettingsView
import vet.inpulse.app.shared.acquisition.data.CapnoSpeed
import vet.inpulse.app.shared.utils.displayLabel
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.views.SettingsSingleChoiceSegmentedButtonsView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.acquisition.modules.BeepSource
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * Lays out navigation rows, then audio, temperature and summary sections, in that order. Callers
 * must keep the passed values in sync with the callbacks, since selections are shown only through
 * the parameters.
 */
@Composable
fun MonitorConfigurationView(
    modifier: Modifier = Modifier,
    beepSource: BeepSource,
    summaryEcgPpgSpeed: EcgSpeed,
    summaryEcgGain: EcgGain,
    summaryCapnoSpeed: CapnoSpeed,
    temperatureUnit: TemperatureUnit,
    onOpenNibpModeRequest: () -> Unit,
    onOpenAlertConfigurationRequest: () -> Unit,
    onOpenAudioSettingsRequest: () -> Unit,
    onOpenPowerGridFrequencySettingsRequest: () -> Unit,
    onOpenChartPrioritySettingsRequest: () -> Unit,
    onSelectedBeepSourceChanged: (BeepSource) -> Unit,
    onSelectedSummaryEcgPpgSpeedChanged: (EcgSpeed) -> Unit,
    onSelectedSummaryEcgGainChanged: (EcgGain) -> Unit,
    onSelectedSummaryCapnoSpeedChanged: (CapnoSpeed) -> Unit,
    onSelectedTemperatureUnitChanged: (TemperatureUnit) -> Unit,
) {
    // The list and the scrollbar adapter use one state object, so dragging either one moves the
    // other.
    val lazyListState = rememberLazyListState()
    val rememberAdapterScroll = inpRememberLazyListScrollbarAdapter(lazyListState)

    // Starts at 0.dp, so on the first composition useColumn and compactMode are both true until
    // the measured width is written below.
    var viewWidth by remember { mutableStateOf(0.dp) }
    // Keying remember on viewWidth rebuilds the derived state whenever the width changes. For
    // example, 500dp gives false (500 is not below 440).
    val useColumn by remember(viewWidth) { derivedStateOf { viewWidth < 440.dp } }
    // Recomputed on each recomposition. For example, 500dp is below 580, so compact icons are used
    // even though the audio row stays on one line.
    val compactMode = viewWidth < 580.dp

    BoxWithConstraints(
        modifier,
        Alignment.TopCenter
    ) {
        // Writing the measured width into state during composition triggers one more recomposition
        // when it differs from the stored value. The default structural equality policy means an
        // equal width does not invalidate again.
        viewWidth = maxWidth

        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            state = lazyListState
        ) {
            // This headerless section holds only navigation rows. Each row forwards its own open
            // request, and their order here is the order on screen.
            SettingsSectionView {
                OpenNibpModeSettingsView(onOpenNibpModeRequest)
                OpenAcquisitionAlarmsBySpeciesSettingsView(onOpenAlertConfigurationRequest)
                OpenAudioSettingsRowView(onOpenAudioSettingsRequest)
                OpenPowerGridFrequencySettingsView(onOpenPowerGridFrequencySettingsRequest)
                OpenChartPrioritySettingsView(onOpenChartPrioritySettingsRequest)
            }

            SettingsSectionView(
                { Text(stringResource(Res.string.audio)) }
            ) {
                // The when over BeepSource is an expression, so it must cover every enum entry.
                // Adding a beep source will not compile until a matching info string is chosen
                // here.
                OpenAudioSettingsView(
                    selectedBeepTextInfo = when (beepSource) {
                        BeepSource.ECG -> stringResource(Res.string.selected_beep_ecg_audio_info)
                        BeepSource.PPG -> stringResource(Res.string.selected_beep_ppg_audio_info)
                        BeepSource.AUTO -> stringResource(Res.string.selected_beep_auto_audio_info)
                    },
                    useColumn = useColumn,
                    beepSource = beepSource,
                    onSelectedBeepSourceChanged = onSelectedBeepSourceChanged
                )
            }

            SettingsSectionView(
                { Text(stringResource(Res.string.temperature)) }
            ) {
                // Offers every TemperatureUnit entry as a segmented choice, labelled by
                // displayLabel. The selection is only reported upward.
                SettingsSectionItemView(
                    title = stringResource(Res.string.selected).toAnnotatedString(),
                    content = {
                        SettingsSingleChoiceSegmentedButtonsView(
                            items = TemperatureUnit.entries,
                            value = temperatureUnit,
                            getItemLabel = { it.displayLabel() },
                            onSelectedItemChanged = { onSelectedTemperatureUnitChanged(it) },
                        )
                    }
                )
            }

            SettingsSectionView(
                { Text(stringResource(Res.string.summary)) }
            ) {
                // The ECG/PPG speed and ECG gain selectors each list all enum entries, so a new
                // entry appears without changes here.
                SettingsSectionItemView(
                    title = stringResource(Res.string.ecg_ppg_speed).toAnnotatedString(),
                    content = {
                        EcgSpeedSelectorView(
                            selectedSpeed = summaryEcgPpgSpeed,
                            speedItems = EcgSpeed.entries,
                            onSpeedSelected = onSelectedSummaryEcgPpgSpeedChanged
                        )
                    }
                )
                SettingsSectionItemView(
                    title = stringResource(Res.string.ecg_gain).toAnnotatedString(),
                    content = {
                        EcgGainSelectorView(
                            selectedGain = summaryEcgGain,
                            gainItems = EcgGain.entries,
                            onGainSelected = onSelectedSummaryEcgGainChanged
                        )
                    }
                )
                // The capnography speed row switches between text and icon labels based on
                // compactMode, not useColumn.
                SettingsSectionItemView(
                    title = stringResource(Res.string.capno_speed).toAnnotatedString(),
                    supportPanel = {
                        // In compact mode the speed labels are replaced by icons with a tooltip
                        SettingsSingleChoiceSegmentedButtonsView(
                            modifier = Modifier.fillMaxWidth(),
                            items = CapnoSpeed.entries,
                            value = summaryCapnoSpeed,
                            icon = { capno ->
                                if (compactMode) {
                                    // The five speeds map onto the -2 to +2 exposure icons, with
                                    // SPEED_3 on zero. The when is exhaustive, so a sixth speed
                                    // needs an icon here.
                                    val speedIcon = when (capno) {
                                        CapnoSpeed.SPEED_1 -> Icons.Default.ExposureNeg2
                                        CapnoSpeed.SPEED_2 -> Icons.Default.ExposureNeg1
                                        CapnoSpeed.SPEED_3 -> Icons.Default.ExposureZero
                                        CapnoSpeed.SPEED_4 -> Icons.Default.ExposurePlus1
                                        CapnoSpeed.SPEED_5 -> Icons.Default.ExposurePlus2
                                    }
                                    // The tooltip carries the same displayText that the
                                    // non-compact label shows, so the meaning is still reachable
                                    // when only the icon is drawn.
                                    InpTooltipView(contentDescription = capno.displayText) {
                                        Icon(speedIcon, null, Modifier.size(20.dp))
                                    }
                                }
                            },
                            getItemLabel = { if (!compactMode) it.displayText else "" },
                            onSelectedItemChanged = onSelectedSummaryCapnoSpeedChanged
                        )
                    }
                )
            }
        }

        // The scrollbar is declared after the list inside the box, so it is drawn over the list's
        // right edge at vertical centre.
        InpScrollbarView(
            adapter = rememberAdapterScroll,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true
        )
    }
}

/**
 * Shows the beep source choice, labelled by the raw enum names, followed by explanatory text
 * supplied by the caller. useColumn is passed through to the item row so it can stack on narrow
 * widths.
 */
@Composable
fun OpenAudioSettingsView(
    selectedBeepTextInfo: String,
    useColumn: Boolean,
    beepSource: BeepSource,
    onSelectedBeepSourceChanged: (BeepSource) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The Audiotrack icon is decorative, so its content description is null.
        SettingsSectionItemView(
            title = stringResource(Res.string.selected).toAnnotatedString(),
            useColumn = useColumn,
            icon = { Icon(Icons.Default.Audiotrack, null) },
            content = {
                SettingsSingleChoiceSegmentedButtonsView(
                    items = BeepSource.entries,
                    value = beepSource,
                    getItemLabel = { it.name },
                    onSelectedItemChanged = { onSelectedBeepSourceChanged(it) }
                )
            }
        )
        // The side padding lines the info text up with the item row's content, and the bottom
        // padding separates it from the next section.
        Text(
            modifier = Modifier.padding(
                start = 16.dp,
                end = 16.dp,
                bottom = 8.dp
            ),
            text = selectedBeepTextInfo,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * A clickable row with a trailing arrow and no inline content. Tapping it only invokes the
 * callback, and navigation is left to the caller.
 */
@Composable
fun OpenChartPrioritySettingsView(onOpenChartPrioritySettingsRequest: () -> Unit) {
    SettingsSectionItemView(
        title = stringResource(Res.string.chart_display).toAnnotatedString(),
        icon = { Icon(Icons.AutoMirrored.Default.KeyboardArrowRight, null) },
        onClick = onOpenChartPrioritySettingsRequest
    )
}

/**
 * Same pattern as the chart row, wrapped in a Column that holds this single item.
 */
@Composable
fun OpenNibpModeSettingsView(
    onOpenNibpModeSettingsRequest: () -> Unit
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SettingsSectionItemView(
            title = stringResource(Res.string.nibp_acquisition_mode).toAnnotatedString(),
            icon = { Icon(Icons.AutoMirrored.Default.KeyboardArrowRight, null) },
            onClick = onOpenNibpModeSettingsRequest
        )
    }
}

/**
 * Renders the screen with no-op callbacks and fixed or first-entry values. The preview measures
 * its own width, so the layout mode depends on the preview size.
 */
@Preview
@Composable
fun MonitorAcquisitionConfigurationViewPreview() {
    MaterialTheme {
        MonitorConfigurationView(
            onOpenNibpModeRequest = {},
            onOpenAlertConfigurationRequest = {},
            onOpenAudioSettingsRequest = {},
            onOpenPowerGridFrequencySettingsRequest = {},
            onOpenChartPrioritySettingsRequest = {},
            beepSource = BeepSource.entries.first(),
            summaryEcgPpgSpeed = EcgSpeed.SPEED_25,
            summaryEcgGain = EcgGain.GAIN_10,
            summaryCapnoSpeed = CapnoSpeed.SPEED_1,
            temperatureUnit = TemperatureUnit.entries.first(),
            onSelectedBeepSourceChanged = {},
            onSelectedSummaryEcgPpgSpeedChanged = {},
            onSelectedSummaryEcgGainChanged = {},
            onSelectedSummaryCapnoSpeedChanged = {},
            onSelectedTemperatureUnitChanged = {}
        )
    }
}
