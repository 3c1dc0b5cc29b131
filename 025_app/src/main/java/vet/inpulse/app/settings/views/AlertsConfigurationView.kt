package vet.inpulse.app.settings.views

import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.RowScope
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ElevatedFilterChip
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.blood_pressure_text_with_mmhg
import zalnenex.app.generated.resources.capno_text
import zalnenex.app.generated.resources.cardiac_frequency_text_with_bpm
import zalnenex.app.generated.resources.channel_one
import zalnenex.app.generated.resources.channel_two
import zalnenex.app.generated.resources.diastolic_text
import zalnenex.app.generated.resources.difference_text
import zalnenex.app.generated.resources.ecg_text
import zalnenex.app.generated.resources.etco_two
import zalnenex.app.generated.resources.ico_two
import zalnenex.app.generated.resources.interval_to_detect_apnea
import zalnenex.app.generated.resources.oxygen_saturation
import zalnenex.app.generated.resources.ppg_text
import zalnenex.app.generated.resources.respiratory_frequency_text
import zalnenex.app.generated.resources.selected_species
import zalnenex.app.generated.resources.settings_alarms_config_range_slider_info
import zalnenex.app.generated.resources.systolic_text
import zalnenex.app.generated.resources.temperature_text
import vet.inpulse.app.acquisition.monitor.views.components.RecordingSpeciesChips
import vet.inpulse.app.shared.utils.getIcon
import vet.inpulse.app.shared.utils.speciesName
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.RangeSliderView
import vet.inpulse.app.shared.views.SettingsSingleChoiceSegmentedButtonsView
import vet.inpulse.app.shared.views.SingleSliderView
import vet.inpulse.app.shared.views.inp_scrollbar.inpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertConfiguration
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionConfigurationAlertType
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.shared.utils.toString
import kotlin.math.roundToInt

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlertsConfigurationView(
    modifier: Modifier = Modifier,
    enabledSpeciesMap: Map<KnownSpecies, Boolean>,
    selectedSpecies: KnownSpecies,
    alertState: Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>,
    temperatureUnitSuffix: String? = "°C",
    onAlertStateChanged: (AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration) -> Unit,
    onSelectedSpeciesChanged: (KnownSpecies) -> Unit,
) {
    // Holds the width measured by BoxWithConstraints; it starts at 0 dp, so the first frame is
    // treated as narrow until the width is written back.
    var viewWidth by remember {
        mutableStateOf(0.dp)
    }

    val useColumn by remember(viewWidth) {
        derivedStateOf {
            // Below 730 dp the species section stacks its title over the controls; at 730 dp and
            // wider they sit side by side. The key on viewWidth plus derivedStateOf means readers
            // only recompose when the boolean flips, not on every width change.
            viewWidth < 730.dp
        }
    }

    val lazyListState = rememberLazyListState()
    val scrollbarAdapter = inpRememberLazyListScrollbarAdapter(lazyListState)
    val temperatureString = stringResource(Res.string.temperature_text)

    BoxWithConstraints {
        // Writing state during composition: the width from these constraints feeds useColumn and
        // the 400 dp check in the next pass, so on the first frame viewWidth is still 0 dp and the
        // narrow layout is chosen.
        viewWidth = maxWidth

        Box(
            modifier = modifier, propagateMinConstraints = false, contentAlignment = Alignment.TopStart,
        ) {
            // The end padding equals the scrollbar thickness, so the always-visible scrollbar at
            // CenterEnd does not cover the list content.
            LazyColumn(
                state = lazyListState, modifier = Modifier.padding(
                    start = 16.dp, end = inpLocalScrollbarStyle.current.thickness
                )
            ) {
                // The species picker and the range-slider hint share one lazy item, so they always
                // scroll together as the list header.
                item {
                    SettingsSectionItemView(
                        title = stringResource(Res.string.selected_species).toAnnotatedString(),
                        useColumn = useColumn,
                        content = {
                            AnimatedContent(targetState = viewWidth >= 400.dp) { wideScreen ->
                                if (wideScreen) {
                                    // At 400 dp or wider each species button shows its name and
                                    // icon; below that the labels are empty strings and only the
                                    // icons remain, so the buttons fit.
                                    SettingsSingleChoiceSegmentedButtonsView(
                                        value = selectedSpecies,
                                        items = enabledSpeciesMap.keys.toList()
                                            .sortedBy { it.ordinal },
                                        getItemLabel = {
                                            stringResource(it.speciesName)
                                        },
                                        icon = {
                                            Icon(it.getIcon(), contentDescription = null)
                                        },
                                        itemIsEnabled = {
                                            enabledSpeciesMap[it] == true
                                        },
                                        onSelectedItemChanged = onSelectedSpeciesChanged
                                    )
                                } else {
                                    // Same buttons as the wide branch with empty labels; the order
                                    // and enabled state must stay the same so the selection does
                                    // not seem to jump during AnimatedContent.
                                    SettingsSingleChoiceSegmentedButtonsView(
                                        value = selectedSpecies,
                                        items = enabledSpeciesMap.keys.toList()
                                            .sortedBy { it.ordinal },
                                        getItemLabel = { "" },
                                        icon = {
                                            Icon(it.getIcon(), contentDescription = null)
                                        },
                                        itemIsEnabled = {
                                            enabledSpeciesMap[it] == true
                                        },
                                        onSelectedItemChanged = onSelectedSpeciesChanged
                                    )
                                }
                            }
                        }
                    )
                    // Keeps 16 dp between the species picker and the centered hint text.
                    Spacer(Modifier.height(16.dp))

                    Text(
                        text = stringResource(Res.string.settings_alarms_config_range_slider_info),
                        modifier = Modifier.fillMaxWidth(),
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                AlertConfigurationSectionView(
                    title = Res.string.cardiac_frequency_text_with_bpm,
                    items = alertState.filter {
                        // Each section takes only the alert types listed here; a type in
                        // alertState that no section lists is never shown, and a section whose
                        // filter matches nothing still renders with no rows.
                        it.key in listOf(
                            AcquisitionConfigurationAlertType.ECG_FREQUENCY,
                            AcquisitionConfigurationAlertType.PPG_PULSE
                        )
                    },
                    onAlertStateChanged = onAlertStateChanged,
                )

                // No title is passed, so this section has no heading row and the SpO2 label on its
                // item stands alone.
                AlertConfigurationSectionView(
                    items = alertState.filter {
                        it.key in listOf(
                            AcquisitionConfigurationAlertType.SPO2
                        )
                    },
                    onAlertStateChanged = onAlertStateChanged,
                )

                AlertConfigurationSectionView(
                    title = Res.string.blood_pressure_text_with_mmhg,
                    items = alertState.filter {
                        it.key in listOf(
                            AcquisitionConfigurationAlertType.NIBP_DIASTOLIC,
                            AcquisitionConfigurationAlertType.NIBP_SYSTOLIC
                        )
                    },
                    onAlertStateChanged = onAlertStateChanged,
                )

                // Plain text is used instead of a resource because the unit suffix comes from the
                // caller; a null suffix shows as "(null)" in the heading.
                AlertConfigurationSectionView(
                    titleText = "${temperatureString} (${temperatureUnitSuffix})",
                    items = alertState.filter {
                        it.key in listOf(
                            AcquisitionConfigurationAlertType.TEMP_1,
                            AcquisitionConfigurationAlertType.TEMP_2,
                            AcquisitionConfigurationAlertType.TEMP_DELTA
                        )
                    },
                    onAlertStateChanged = onAlertStateChanged,
                )

                AlertConfigurationSectionView(
                    title = Res.string.capno_text,
                    items = alertState.filter {
                        // The order in this list does not set the row order; rows follow the
                        // iteration order of the filtered alertState map.
                        it.key in listOf(
                            AcquisitionConfigurationAlertType.CAPNO_ETCO2,
                            AcquisitionConfigurationAlertType.CAPNO_ICO2,
                            AcquisitionConfigurationAlertType.CAPNO_RESP_RATE,
                            AcquisitionConfigurationAlertType.CAPNO_APNEA,
                        )
                    },
                    onAlertStateChanged = onAlertStateChanged,
                )
            }

            // Drawn after the LazyColumn in the same Box, so it is layered on top at the right
            // edge and driven by the same lazyListState.
            InpScrollbarView(
                adapter = scrollbarAdapter,
                modifier = Modifier.align(Alignment.CenterEnd),
                isVertical = true
            )
        }

    }
}

/**
 * Display name for each alert type. The when has no else branch, so a new enum entry makes this
 * fail to compile until it gets a label.
 */
private val AcquisitionConfigurationAlertType.label: String
    /**
     * stringResource is composable, so this getter can only be read from composition.
     */
    @Composable
    get() = when (this) {
        AcquisitionConfigurationAlertType.ECG_FREQUENCY -> stringResource(Res.string.ecg_text)
        AcquisitionConfigurationAlertType.PPG_PULSE -> stringResource(Res.string.ppg_text)
        AcquisitionConfigurationAlertType.SPO2 -> stringResource(Res.string.oxygen_saturation)
        AcquisitionConfigurationAlertType.NIBP_DIASTOLIC -> stringResource(Res.string.diastolic_text)
        AcquisitionConfigurationAlertType.NIBP_SYSTOLIC -> stringResource(Res.string.systolic_text)
        AcquisitionConfigurationAlertType.TEMP_1 -> stringResource(Res.string.channel_one)
        AcquisitionConfigurationAlertType.TEMP_2 -> stringResource(Res.string.channel_two)
        AcquisitionConfigurationAlertType.TEMP_DELTA -> stringResource(Res.string.difference_text)
        AcquisitionConfigurationAlertType.CAPNO_ETCO2 -> stringResource(Res.string.etco_two)
        AcquisitionConfigurationAlertType.CAPNO_ICO2 -> stringResource(Res.string.ico_two)
        AcquisitionConfigurationAlertType.CAPNO_RESP_RATE -> stringResource(Res.string.respiratory_frequency_text)
        AcquisitionConfigurationAlertType.CAPNO_APNEA -> stringResource(Res.string.interval_to_detect_apnea)
    }

/**
 * Adds one settings section to the enclosing LazyColumn. titleText wins over title; if both are
 * null the section has no title. Every change produces a copy of the configuration and is reported
 * through onAlertStateChanged, so the caller must feed the new state back in for the controls to
 * move.
 */
fun LazyListScope.AlertConfigurationSectionView(
    title: StringResource? = null,
    titleText: String? = null,
    items: Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>,
    onAlertStateChanged: (AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration) -> Unit,
) {
    // titleText is checked first, so a caller that passes both gets the literal text and the
    // resource is ignored.
    val sectionTitle: (@Composable RowScope.(Color) -> Unit)? = if (titleText != null) {
        { _ ->
            SettingsSectionTitleTextView(title = titleText)
        }
    } else if (title != null) {
        { _ ->
            SettingsSectionTitleTextView(
                title = stringResource(title)
            )
        }
    } else null
    SettingsSectionView(title = sectionTitle,
        content = {

            items.forEach { (type, value) ->
                if (type == AcquisitionConfigurationAlertType.CAPNO_APNEA) {
                    // Apnea has a single threshold, a time interval stored in maxValue, so it gets
                    // a single slider in seconds instead of a range.
                    SettingsSectionItemView(
                        title = buildAnnotatedString {
                            append(type.label)
                            withStyle(MaterialTheme.typography.labelSmall.toSpanStyle()) {
                                // The heading shows the whole-second value, for example a maxValue
                                // of 19.6 shows as "(20s)".
                                append(" (${value.maxValue.roundToInt()}s)")
                            }
                        },

                        supportPanel = {
                            SingleSliderView(
                                value = value.maxValue,
                                valueRange = type.minValueLimit..type.maxValueLimit,
                                onValueChange = {
                                    onAlertStateChanged(
                                        type,
                                        value.copy(maxValue = it.roundToInt().toFloat())
                                    )
                                },
                                enabled = value.active,
                                valueAsTextProvider = {
                                    "${it.roundToInt()}s"
                                },
                            )
                        },
                        content = {
                            Switch(
                                checked = value.active,
                                onCheckedChange = { active ->
                                    onAlertStateChanged(
                                        type,
                                        value.copy(active = active)
                                    )
                                },
                                modifier = Modifier.padding(it)
                            )
                        }
                    )
                } else {
                    // Every other type is a min/max band edited with a range slider bounded by the
                    // type's own limits.
                    SettingsSectionItemView(
                        title = buildAnnotatedString {
                            append(type.label)
                            withStyle(MaterialTheme.typography.labelSmall.toSpanStyle()) {
                                // Both ends are formatted to one decimal place, for example 60.0 —
                                // 180.0.
                                append(" (${value.minValue.toString(1)} — ${value.maxValue.toString(1)})")
                            }
                        },

                        supportPanel = {
                            RangeSliderView(
                                value = value.minValue..value.maxValue,
                                valueRange = type.minValueLimit..type.maxValueLimit,
                                enabled = value.active,
                                onValueChangeFinished = { begin, end ->
                                    onAlertStateChanged(
                                        type,
                                        value.copy(minValue = begin, maxValue = end)
                                    )
                                },
                            )
                        },
                        content = {
                            Switch(
                                checked = value.active,
                                onCheckedChange = { active ->
                                    onAlertStateChanged(
                                        type,
                                        value.copy(active = active)
                                    )
                                },
                                modifier = Modifier.padding(it)
                            )
                        }
                    )
                }
            }
        })
}

/**
 * Species chips for the recording screen. The row and column layouts both stay in composition and
 * AnimatedVisibility hides one of them, so at most one set is visible once the width is known.
 */
@Composable
fun MonitorAcquisitionAlertsRecordingSpeciesChip(
    modifier: Modifier = Modifier,
    selectedSpecies: RecordingSpeciesChips,
    onSelectedSpeciesChanged: (RecordingSpeciesChips) -> Unit,
) {
    var tabsWidth by remember {
        mutableStateOf(0.dp)
    }

    BoxWithConstraints {
        // As in AlertsConfigurationView, the width is written back during composition; it starts
        // at 0 dp, so the narrow two-row layout is shown first.
        tabsWidth = maxWidth
        // At 500 dp or wider every chip sits in one centered row.
        AnimatedVisibility(visible = tabsWidth >= 500.dp) {
            Row(
                modifier = modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Chip order follows the enum declaration order.
                    RecordingSpeciesChips.entries.forEach {
                        ElevatedFilterChip(
                            selected = selectedSpecies == it,
                            onClick = {
                                onSelectedSpeciesChanged(it)
                            },
                            label = {
                                Text(
                                    text = stringResource(it.title),
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            },
                            leadingIcon = {
                                Icon(
                                    imageVector = it.icon(),
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp)
                                )
                            }
                        )
                    }
                }
            }
        }
        // Exactly one of the two thresholds matches any width, because the checks are >= 500 dp
        // and < 500 dp.
        AnimatedVisibility(visible = tabsWidth < 500.dp) {
            // Narrow layout: first two chips on one row, the rest on a second row
            Column(
                modifier = modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Chips are split by entries order, so reordering RecordingSpeciesChips
                    // changes which chips end up on the first row.
                    RecordingSpeciesChips.entries.take(2).forEach {
                        ElevatedFilterChip(
                            selected = selectedSpecies == it,
                            onClick = {
                                onSelectedSpeciesChanged(it)
                            },
                            label = {
                                Text(
                                    text = stringResource(it.title),
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            },
                            leadingIcon = {
                                Icon(
                                    imageVector = it.icon(),
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp)
                                )
                            }
                        )
                    }
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Takes every entry after the first two; with two or fewer entries this row is
                    // empty.
                    RecordingSpeciesChips.entries.drop(2).forEach {
                        ElevatedFilterChip(
                            selected = selectedSpecies == it,
                            onClick = {
                                onSelectedSpeciesChanged(it)
                            },
                            label = {
                                Text(
                                    text = stringResource(it.title),
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            },
                            leadingIcon = {
                                Icon(
                                    imageVector = it.icon(),
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp)
                                )
                            }
                        )
                    }
                }
            }
        }
    }
}


/**
 * Preview of the species chips only; it does not render AlertsConfigurationView.
 */
@Preview
@Composable
fun MonitorAcquisitionAlertsContentPreview() {
    // Holds a RecordingSpeciesChips value despite the name; the preview starts on DOG and updates
    // it on click so the selection can be tried out.
    var selectedSpeciesIndex by remember {
        mutableStateOf(RecordingSpeciesChips.DOG)
    }
    MaterialTheme {
        MonitorAcquisitionAlertsRecordingSpeciesChip(
            selectedSpecies = selectedSpeciesIndex,
            onSelectedSpeciesChanged = {
                selectedSpeciesIndex = it
            }
        )
    }
}
