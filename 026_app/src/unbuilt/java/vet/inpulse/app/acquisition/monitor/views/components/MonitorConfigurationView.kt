/*
 * Renders the monitor configuration screen as one scrollable list of settings sections. The
 * sections are acquisition shortcuts (NiBP mode, alarms, power grid frequency, chart display),
 * audio beep source, temperature unit, and ECG/PPG speed, ECG gain and capnography speed. The
 * screen keeps no settings state of its own: each current value comes in as a parameter, and each
 * change or navigation request goes up through a callback, so a selection only moves once the
 * caller passes the new value back in. The only local state is the measured width, which picks row
 * or column layout for the audio item and text or icon labels for capnography speed.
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
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.ExposureNeg1
import androidx.compose.material.icons.filled.ExposureNeg2
import androidx.compose.material.icons.filled.ExposurePlus1
import androidx.compose.material.icons.filled.ExposurePlus2
import androidx.compose.material.icons.filled.ExposureZero
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Speed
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.audio
import zalnenex.app.generated.resources.capno_speed
import zalnenex.app.generated.resources.chart_display
import zalnenex.app.generated.resources.ecg
import zalnenex.app.generated.resources.ecg_gain
import zalnenex.app.generated.resources.ecg_ppg_speed
import zalnenex.app.generated.resources.nibp_acquisition_mode
import zalnenex.app.generated.resources.selected
import zalnenex.app.generated.resources.selected_beep_auto_audio_info
import zalnenex.app.generated.resources.selected_beep_ecg_audio_info
import zalnenex.app.generated.resources.selected_beep_ppg_audio_info
import zalnenex.app.generated.resources.temperature

import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview

import vet.inpulse.app.analysis.ecg.views.shared.EcgGainSelectorView
import vet.inpulse.app.analysis.ecg.views.shared.EcgSpeedSelectorView
import vet.inpulse.app.settings.views.OpenAcquisitionAlarmsBySpeciesSettingsView
import vet.inpulse.app.settings.views.OpenPowerGridFrequencySettingsView
import vet.inpulse.app.settings.views.SettingsSectionItemView
import vet.inpulse.app.settings.views.SettingsSectionView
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
 * Stateless screen: every selector shows the value passed in and reports picks through the
 * matching callback without storing them, and the four open-request callbacks are invoked as-is by
 * clickable items.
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
    onOpenPowerGridFrequencySettingsRequest: () -> Unit,
    onOpenChartPrioritySettingsRequest: () -> Unit,
    onSelectedBeepSourceChanged: (BeepSource) -> Unit,
    onSelectedSummaryEcgPpgSpeedChanged: (EcgSpeed) -> Unit,
    onSelectedSummaryEcgGainChanged: (EcgGain) -> Unit,
    onSelectedSummaryCapnoSpeedChanged: (CapnoSpeed) -> Unit,
    onSelectedTemperatureUnitChanged: (TemperatureUnit) -> Unit,
) {
    // One list state drives both the LazyColumn and the scrollbar adapter, so the scrollbar thumb
    // follows the list's scroll position.
    val lazyListState = rememberLazyListState()
    val rememberAdapterScroll = inpRememberLazyListScrollbarAdapter(lazyListState)

    // Starts at 0.dp, so until the box reports its real width both the column layout and the
    // compact capno labels are active.
    var viewWidth by remember { mutableStateOf(0.dp) }
    // Keyed on viewWidth, so the derived state is rebuilt on each width change. At 400dp the audio
    // item stacks as a column; at 500dp it uses a row while capno speed stays compact, since 500
    // is still below 580.
    val useColumn by remember(viewWidth) { derivedStateOf { viewWidth < 440.dp } }
    // Narrow layouts show the capno speed options as icons with tooltips
    val compactMode = viewWidth < 580.dp

    // BoxWithConstraints is used to read maxWidth, which feeds the layout thresholds above; the
    // list is centred at the top.
    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = Alignment.TopCenter,
    ) {
        // Copies the box's current maximum width into state on each composition of this content,
        // so both thresholds follow the space actually given to the screen.
        viewWidth = maxWidth

        // Sections are spaced 8dp apart and share lazyListState with the scrollbar drawn after
        // this list.
        LazyColumn(
            modifier = Modifier,
            state = lazyListState,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            /* Acquisition */

            SettingsSectionView {
                /* NiBP Configuration */

                OpenNibpModeSettingsView(onOpenNibpModeRequest)

                /* Alerts */

                OpenAcquisitionAlarmsBySpeciesSettingsView(onOpenAlertConfigurationRequest)

                /* Power Grid Frequency */
                OpenPowerGridFrequencySettingsView(onOpenPowerGridFrequencySettingsRequest)

                /* Chart Priority */
                OpenChartPrioritySettingsView(onOpenChartPrioritySettingsRequest = onOpenChartPrioritySettingsRequest)
            }

            /* Audio */

            SettingsSectionView(
                headerText = {
                    Text(
                        text = stringResource(Res.string.audio),
                        textAlign = TextAlign.Start
                    )
                },
                itemsContent = {
                    val selectedBeepTextInfo = when(beepSource) {
                        // Used as an expression over the enum, so this when must cover every
                        // BeepSource constant, and a new constant fails to compile until it gets
                        // its own info string here.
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
            )

            /* Temperature */

            SettingsSectionView(
                headerText = {
                    Text(
                        text = stringResource(Res.string.temperature),
                        textAlign = TextAlign.Start
                    )
                },
                itemsContent = {
                    SettingsSectionItemView(
                        title = stringResource(Res.string.selected).toAnnotatedString(),
                    ) {
                        // Buttons follow the declaration order of TemperatureUnit.entries; a tap
                        // only calls the callback, and the highlight moves when the parent passes
                        // the new unit back.
                        SettingsSingleChoiceSegmentedButtonsView(
                            options = TemperatureUnit.entries,
                            selectedOption = temperatureUnit,
                            optionToDisplayText = { tempUnit -> tempUnit.displayLabel() },
                            onSelectedOptionChanged = { onSelectedTemperatureUnitChanged(it) },
                        )
                    }
                }
            )

            /* ECG Track */

            SettingsSectionView(
                headerText = {
                    Text(
                        text = stringResource(Res.string.ecg),
                        textAlign = TextAlign.Start
                    )
                },
                itemsContent = {
                    SettingsSectionItemView(
                        title = stringResource(Res.string.ecg_ppg_speed).toAnnotatedString(),
                    ) {
                        // Receives the current speed and every EcgSpeed constant as choices; a
                        // pick is forwarded unchanged to the parent.
                        EcgSpeedSelectorView(
                            summaryEcgPpgSpeed,
                            EcgSpeed.entries,
                        ) { onSelectedSummaryEcgPpgSpeedChanged(it) }
                    }

                    SettingsSectionItemView(
                        title = stringResource(Res.string.ecg_gain).toAnnotatedString(),
                    ) {
                        // Same pattern as the speed selector: the current gain plus all EcgGain
                        // constants, with the pick passed straight up.
                        EcgGainSelectorView(
                            summaryEcgGain,
                            EcgGain.entries,
                        ) { onSelectedSummaryEcgGainChanged(it) }
                    }

                    /* Other */

                    SettingsSectionItemView(
                        title = stringResource(Res.string.capno_speed).toAnnotatedString(),
                        extraContent = {
                            SettingsSingleChoiceSegmentedButtonsView(
                                modifier = Modifier.fillMaxWidth(),
                                options = CapnoSpeed.entries,
                                selectedOption = summaryCapnoSpeed,
                                optionToDisplayText = { speed -> if(compactMode) "" else speed.displayText },
                                optionToIconContent = { speed ->
                                    run {
                                        // The label and icon lambdas switch together. In compact
                                        // mode the text label is empty and this block draws an
                                        // icon. Otherwise it draws nothing, so only displayText
                                        // shows. That keeps exactly one representation per button.
                                        if(compactMode) {
                                            // The five speeds map in order onto -2 to +2 exposure
                                            // icons, so SPEED_3 sits at zero and SPEED_5 shows +2;
                                            // the when is exhaustive, so a new CapnoSpeed constant
                                            // must be mapped here.
                                            val icon = when(speed) {
                                                CapnoSpeed.SPEED_1 -> Icons.Default.ExposureNeg2
                                                CapnoSpeed.SPEED_2 -> Icons.Default.ExposureNeg1
                                                CapnoSpeed.SPEED_3 -> Icons.Default.ExposureZero
                                                CapnoSpeed.SPEED_4 -> Icons.Default.ExposurePlus1
                                                CapnoSpeed.SPEED_5 -> Icons.Default.ExposurePlus2
                                            }

                                            // The tooltip shows the same displayText the compact
                                            // label leaves empty, so the actual speed is still
                                            // reachable on narrow screens.
                                            InpTooltipView(
                                                tooltipText = speed.displayText
                                            ) {
                                                // Drawn at 20dp with no content description; the
                                                // tooltip carries the speed's text.
                                                Icon(
                                                    modifier = Modifier.size(20.dp),
                                                    imageVector = icon,
                                                    contentDescription = null
                                                )
                                            }
                                        }
                                    }
                                },
                                onSelectedOptionChanged = onSelectedSummaryCapnoSpeedChanged,
                            )
                        }
                    )
                }
            )
        }

        // Placed after the list inside the same box and aligned centre-end, so it overlays the
        // list's right edge; visibility is fixed on rather than tied to scrolling.
        InpScrollbarView(
            adapter = rememberAdapterScroll,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVisible = true,
        )
    }
}

/**
 * Builds the audio section body: a beep source selector item and, under it, the explanatory text
 * chosen by the caller for the current source. useColumn is passed to the item so the caller's
 * width check decides whether title and buttons sit side by side or stacked.
 */
@Composable
fun OpenAudioSettingsView(
    selectedBeepTextInfo: String,
    useColumn: Boolean,
    beepSource: BeepSource,
    onSelectedBeepSourceChanged: (BeepSource) -> Unit,
) {
    // The Column stacks the selector item and the info text so the text always sits directly under
    // the buttons.
    Column {
        // The item takes the layout flag and a 24dp audio icon, with the segmented buttons as its
        // trailing content.
        SettingsSectionItemView(
            title = stringResource(Res.string.selected).toAnnotatedString(),
            useColumn = useColumn,
            icon = {
                Icon(
                    modifier = Modifier.size(24.dp),
                    imageVector = Icons.Filled.Audiotrack,
                    contentDescription = null,
                )
            },
        ) {
            // Button labels are the enum constant names (for example ECG, PPG, AUTO) rather than
            // string resources, so they are the same in every language.
            SettingsSingleChoiceSegmentedButtonsView(
                options = BeepSource.entries,
                selectedOption = beepSource,
                optionToDisplayText = { source -> source.name },
                onSelectedOptionChanged = { onSelectedBeepSourceChanged(it) },
            )
        }

        // Side padding of 16dp lines the info text up with the item content, and the bottom 8dp
        // separates it from whatever follows in the section.
        Text(
            modifier = Modifier.padding(
                start = 16.dp,
                end = 16.dp,
                bottom = 8.dp,
            ),
            text = selectedBeepTextInfo,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * A clickable row with the chart display title and an Insights icon; clicking only runs the given
 * callback.
 */
@Composable
fun OpenChartPrioritySettingsView(onOpenChartPrioritySettingsRequest: () -> Unit) {
    // No trailing content is given, so the row holds just icon and title.
    SettingsSectionItemView(
        title = stringResource(Res.string.chart_display).toAnnotatedString(),
        onClick = onOpenChartPrioritySettingsRequest,
        icon = {
            Icon(
                imageVector = Icons.Filled.Insights,
                contentDescription = null,
            )
        },
    )
}

/**
 * A clickable row for the NiBP acquisition mode that only forwards the click to the given
 * callback.
 */
@Composable
fun OpenNibpModeSettingsView(onOpenNibpModeSettingsRequest: () -> Unit) {
    // The Column holds a single item, so it adds no layout beyond that row.
    Column {
        // Uses a 24dp speed icon, the same size as the audio item's icon, so the two rows line up.
        SettingsSectionItemView(
            title = stringResource(Res.string.nibp_acquisition_mode).toAnnotatedString(),
            onClick = onOpenNibpModeSettingsRequest,
            icon = {
                Icon(
                    modifier = Modifier.size(24.dp),
                    imageVector = Icons.Filled.Speed,
                    contentDescription = null,
                )
            },
        )
    }
}

/**
 * Preview with fixed values and no-op callbacks, so tapping any selector here never changes the
 * shown selection.
 */
@Preview
@Composable
fun MonitorAcquisitionConfigurationViewPreview() {
    // Wrapping in MaterialTheme gives the preview the theme's colours and typography, such as the
    // bodySmall style used for the audio info text.
    MaterialTheme {
        // Uses PPG beep, Celsius, 25 mm/s, 10 mm/mV and the middle capno speed; the audio info
        // line therefore shows the PPG text.
        MonitorConfigurationView(
            beepSource = BeepSource.PPG,
            temperatureUnit = TemperatureUnit.CELSIUS,
            summaryEcgPpgSpeed = EcgSpeed.SPEED_25MM_S,
            summaryEcgGain = EcgGain.GAIN_10MM_1MV,
            summaryCapnoSpeed = CapnoSpeed.SPEED_3,
            onOpenNibpModeRequest = { },
            onOpenAlertConfigurationRequest = { },
            onOpenPowerGridFrequencySettingsRequest = {},
            onOpenChartPrioritySettingsRequest = {},
            onSelectedBeepSourceChanged = {},
            onSelectedSummaryEcgPpgSpeedChanged = {},
            onSelectedSummaryEcgGainChanged = {},
            onSelectedSummaryCapnoSpeedChanged = {},
            onSelectedTemperatureUnitChanged = {},
        )
    }
}
