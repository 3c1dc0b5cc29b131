/*
 * Builds an alarm-settings screen and a separate chip row for choosing a recording species. In the
 * settings screen, a species picker comes first, followed by grouped rows in which each alert type
 * gets a bound slider and an on/off switch. The screen keeps no alert data of its own:
 * AlertsConfigurationView receives the whole alertState map and passes filtered slices to
 * AlertConfigurationSectionView, which reports each edit through onAlertStateChanged as a copied
 * configuration. The caller must store that copy and recompose with the new map for a control to
 * move. Layout choices come from the width that BoxWithConstraints measures on each composition.
 */
package vet.inpulse.app.settings.views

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
import zalnenex.app.generated.resources.temperature_text_with_celsius
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.acquisition.monitor.views.components.RecordingSpeciesChips
import vet.inpulse.app.shared.utils.getSpeciesIcon
import vet.inpulse.app.shared.utils.getSpeciesName
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.RangeSliderView
import vet.inpulse.app.shared.views.RowOrColumnScope
import vet.inpulse.app.shared.views.SettingsSingleChoiceSegmentedButtonsView
import vet.inpulse.app.shared.views.SingleSliderView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.app.shared.views.inp_scrollbar.InpLocalScrollbarStyle
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertConfiguration
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionConfigurationAlertType
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.shared.utils.toString
import kotlin.math.roundToInt

/**
 * Stateless alert settings: species selection and alert values both come from the caller, and
 * every user action goes back out through the two callbacks. Only the measured width and the
 * scroll position are held locally.
 */
@Composable
fun AlertsConfigurationView(
    modifier: Modifier = Modifier,
    enabledSpeciesMap: Map<KnownSpecies, Boolean>,
    selectedSpecies: KnownSpecies,
    alertState: Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>,
    onAlertStateChanged: (AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration) -> Unit,
    onSelectedSpeciesChanged: (KnownSpecies) -> Unit,
) {
    // Holds the last width seen by BoxWithConstraints. It drives both useColumn and the choice
    // between the labelled and icon-only species pickers.
    var viewWidth by remember { mutableStateOf(0.dp) }
    // True below 730.dp, so a 600.dp wide view gives true and a 900.dp one gives false. The flag
    // is handed to SettingsSectionItemView for the species row.
    val useColumn by remember(viewWidth) {
        derivedStateOf {
            viewWidth < 730.dp
        }
    }
    // The list state is shared between the LazyColumn and the scrollbar adapter, so the scrollbar
    // follows the list's real scroll position.
    val lazyListState = rememberLazyListState()
    val scrollbarAdapter = inpRememberLazyListScrollbarAdapter(lazyListState)
    BoxWithConstraints {
        // Assigned on every composition of the box, so a resize updates viewWidth and with it the
        // layout choices above.
        viewWidth = maxWidth

        Box(
            modifier = modifier,
            contentAlignment = Alignment.TopStart
        ) {
            // The end padding equals the scrollbar thickness, which keeps row content from sitting
            // under the scrollbar aligned to CenterEnd below.
            LazyColumn(
                modifier = Modifier.padding(
                    start = 16.dp,
                    end = InpLocalScrollbarStyle.current.thickness
                ),
                state = lazyListState
            ) {
                // The species picker and the range-slider hint form one lazy item, so they always
                // scroll together at the top of the list.
                item {
                    SettingsSectionItemView(
                        label = stringResource(Res.string.selected_species).toAnnotatedString(),
                        useColumn = useColumn
                    ) {
                        // Switches animatedly between the two picker variants at 400.dp: 399.dp
                        // gets the icon-only buttons and 400.dp gets labelled buttons. Both
                        // variants take the same items, selection and callback, so switching loses
                        // no state.
                        AnimatedContent(viewWidth >= 400.dp) { isWide ->
                            if (isWide) {
                                // The map keys are sorted with KnownSpecies' own ordering, so the
                                // button order does not depend on the map's iteration order.
                                SettingsSingleChoiceSegmentedButtonsView(
                                    items = enabledSpeciesMap.keys.toList().sortedBy { it },
                                    selectedItem = selectedSpecies,
                                    label = { stringResource(getSpeciesName(it)) },
                                    icon = {
                                        Icon(
                                            imageVector = getSpeciesIcon(it),
                                            contentDescription = null
                                        )
                                    },
                                    isEnabled = remember(enabledSpeciesMap) { { s -> enabledSpeciesMap[s] ?: false } },
                                    onSelectedItemChange = onSelectedSpeciesChanged,
                                )
                            } else {
                                // Narrow layout: icons only, no text labels
                                SettingsSingleChoiceSegmentedButtonsView(
                                    items = enabledSpeciesMap.keys.toList().sortedBy { it },
                                    selectedItem = selectedSpecies,
                                    label = { "" },
                                    icon = {
                                        Icon(
                                            imageVector = getSpeciesIcon(it),
                                            contentDescription = null
                                        )
                                    },
                                    isEnabled = remember(enabledSpeciesMap) { { s -> enabledSpeciesMap[s] ?: false } },
                                    onSelectedItemChange = onSelectedSpeciesChanged,
                                )
                            }
                        }
                    }

                    // The hint text follows the picker inside the same item, separated by a fixed
                    // 16.dp gap.
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = stringResource(Res.string.settings_alarms_config_range_slider_info),
                        modifier = Modifier.fillMaxWidth(),
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // Each section receives only the entries of alertState whose keys it lists. A type
                // missing from alertState produces no row. Rows follow the map's iteration order,
                // because filter keeps that order rather than the order of the listOf.
                AlertConfigurationSectionView(
                    title = Res.string.cardiac_frequency_text_with_bpm,
                    items = alertState.filter {
                        // Both heart-rate sources share the bpm-titled section.
                        it.key in listOf(
                            AcquisitionConfigurationAlertType.ECG_FREQUENCY,
                            AcquisitionConfigurationAlertType.PPG_PULSE
                        )
                    },
                    onAlertStateChanged = onAlertStateChanged,
                )

                // This section is called without a title, so SpO2 is shown without a section
                // heading.
                AlertConfigurationSectionView(
                    items = alertState.filter {
                        // Matches by equality because this section holds a single type.
                        it.key == AcquisitionConfigurationAlertType.SPO2
                    },
                    onAlertStateChanged = onAlertStateChanged
                )

                // Diastolic and systolic limits are grouped under the mmHg title.
                AlertConfigurationSectionView(
                    title = Res.string.blood_pressure_text_with_mmhg,
                    items = alertState.filter {
                        // Rows appear in alertState's order, so systolic may come before
                        // diastolic.
                        it.key in listOf(
                            AcquisitionConfigurationAlertType.NIBP_DIASTOLIC,
                            AcquisitionConfigurationAlertType.NIBP_SYSTOLIC
                        )
                    },
                    onAlertStateChanged = onAlertStateChanged
                )

                // Both temperature channels and their difference share the Celsius section.
                AlertConfigurationSectionView(
                    title = Res.string.temperature_text_with_celsius,
                    items = alertState.filter {
                        // TEMP_DELTA goes through the range-slider path like the absolute
                        // temperature channels.
                        it.key in listOf(
                            AcquisitionConfigurationAlertType.TEMP_1,
                            AcquisitionConfigurationAlertType.TEMP_2,
                            AcquisitionConfigurationAlertType.TEMP_DELTA
                        )
                    },
                    onAlertStateChanged = onAlertStateChanged
                )

                // Of the capnography types, only CAPNO_APNEA takes the single-slider branch in
                // AlertConfigurationSectionView; the other three get range sliders.
                AlertConfigurationSectionView(
                    title = Res.string.capno_text,
                    items = alertState.filter {
                        // A type left out of every filter list in this function is never shown,
                        // even if getLabel has a label for it.
                        it.key in listOf(
                            AcquisitionConfigurationAlertType.CAPNO_ETCO2,
                            AcquisitionConfigurationAlertType.CAPNO_ICO2,
                            AcquisitionConfigurationAlertType.CAPNO_RESP_RATE,
                            AcquisitionConfigurationAlertType.CAPNO_APNEA
                        )
                    },
                    onAlertStateChanged = onAlertStateChanged
                )
            }
            // Drawn over the list at the end edge. The LazyColumn's end padding reserves room for
            // it.
            InpScrollbarView(
                scrollbarAdapter = scrollbarAdapter,
                modifier = Modifier.align(Alignment.CenterEnd),
                isVertical = true
            )
        }
    }
}

/**
 * Maps each alert type to its localized row label. It is composable because stringResource must be
 * read during composition.
 */
@Composable
private fun getLabel(type: AcquisitionConfigurationAlertType): String {
    // The when has no else branch and is used as a value, so every alert type must be listed. A
    // new type fails to compile until it gets a label here.
    return when (type) {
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
        // The apnea label names a detection interval, which matches the seconds formatting in its
        // single-slider row.
        AcquisitionConfigurationAlertType.CAPNO_APNEA -> stringResource(Res.string.interval_to_detect_apnea)
    }
}

/**
 * Adds one settings section to the enclosing lazy list, creating one row per map entry. A null
 * title passes a null title slot rather than an empty heading.
 */
fun LazyListScope.AlertConfigurationSectionView(
    title: StringResource? = null,
    items: Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>,
    onAlertStateChanged: (AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration) -> Unit
) {
    // The title lambda ignores its parameter and resolves the string resource only when the slot
    // is composed.
    SettingsSectionView(
        title = if (title != null) {
            { _ ->
                SettingsSectionTitleTextView(
                    label = stringResource(title)
                )
            }
        } else null,
    ) {
        // An empty items map still produces the section call, just with no rows inside it.
        items.forEach { (type, config) ->
            if (type == AcquisitionConfigurationAlertType.CAPNO_APNEA) {
                // Apnea uses one slider bound to maxValue only. minValue is carried through
                // unchanged by copy.
                SettingsSectionItemView(
                    label = buildAnnotatedString {
                        // The label appends the current value in whole seconds, so a maxValue of
                        // 17.6 is shown as "(18s)".
                        append(getLabel(type))
                        // The appended value uses the smaller labelSmall style, while the type
                        // name keeps the default label style.
                        withStyle(MaterialTheme.typography.labelSmall.toSpanStyle()) {
                            // roundToInt is used only for display here, so the stored value may
                            // still hold a fraction.
                            append(" (${config.maxValue.roundToInt()}s)")
                        }
                    },
                    control = {
                        SingleSliderView(
                            value = config.maxValue,
                            range = type.minValueLimit..type.maxValueLimit,
                            isEnabled = config.active,
                            onValueChange = remember (onAlertStateChanged, type, config) { {
                                // Values are rounded to whole seconds before storing: a drag to
                                // 17.6 reports maxValue 18.0. The callback is remembered with
                                // config as a key, so it always copies the latest configuration;
                                // without that key, an older config would be copied and would
                                // overwrite newer fields.
                                onAlertStateChanged(
                                    type,
                                    config.copy(maxValue = it.roundToInt().toFloat())
                                )
                            }},
                            labelProvider = remember { { "${it.roundToInt()}s" } }
                        )
                    },
                    end = { paddingValues ->
                        Switch(
                            checked = config.active,
                            onCheckedChange = {
                                onAlertStateChanged(
                                    type,
                                    config.copy(active = it)
                                )
                            },
                            modifier = Modifier.padding(paddingValues)
                        )
                    }
                )
            } else {
                // Every other type edits both bounds with a range slider limited to the type's
                // minValueLimit..maxValueLimit.
                SettingsSectionItemView(
                    label = buildAnnotatedString {
                        // The label shows the type name followed by the current min and max in
                        // parentheses.
                        append(getLabel(type))
                        // The bounds text uses the smaller labelSmall style.
                        withStyle(MaterialTheme.typography.labelSmall.toSpanStyle()) {
                            // Both bounds are formatted with the shared toString(1) helper. Unlike
                            // the apnea row, the stored bounds are not rounded.
                            append(" (${config.minValue.toString(1)} — ${config.maxValue.toString(1)})")
                        }
                    },
                    control = {
                        RangeSliderView(
                            value = config.minValue..config.maxValue,
                            valueRange = type.minValueLimit..type.maxValueLimit,
                            isEnabled = config.active,
                            onValuesChange = remember(onAlertStateChanged, type, config) { { min, max ->
                                onAlertStateChanged(
                                    type, config.copy(
                                        minValue = min,
                                        maxValue = max
                                    )
                                )
                            } }
                        )
                    },
                    end = { paddingValues ->
                        Switch(
                            checked = config.active,
                            onCheckedChange = {
                                onAlertStateChanged(
                                    type,
                                    config.copy(active = it)
                                )
                            },
                            modifier = Modifier.padding(paddingValues)
                        )
                    }
                )
            }
        }
    }
}

/**
 * A species chip selector that lays its chips out in one row at 500.dp and wider, and in two rows
 * below that. Selection is owned by the caller.
 */
@Composable
fun MonitorAcquisitionAlertsRecordingSpeciesChip(
    modifier: Modifier = Modifier,
    selectedSpecies: RecordingSpeciesChips,
    onSelectedSpeciesChanged: (RecordingSpeciesChips) -> Unit,
) {
    // Holds the last measured width. It starts at 0.dp, but it is reassigned before the visibility
    // checks read it in the same composition.
    var tabsWidth by remember { mutableStateOf(0.dp) }
    BoxWithConstraints {
        // Updated on every composition, so a resize can toggle which layout is visible.
        tabsWidth = maxWidth

        // The two visibility thresholds are complementary (at least 500.dp and below 500.dp), so
        // exactly one layout is shown at a time and the other animates out.
        AnimatedVisibility(
            visible = tabsWidth >= 500.dp
        ) {
            // The caller's modifier is applied here and again on the narrow Column, because only
            // one of them is visible at a time.
            Row(
                modifier = modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // One chip is created per RecordingSpeciesChips entry, in declaration order.
                    for (species in RecordingSpeciesChips.entries) {
                        // Exactly one chip is marked selected, the one equal to selectedSpecies.
                        val selected = selectedSpecies == species
                        // Clicking a chip only reports the species; the highlight moves only after
                        // the caller passes the new selection back in.
                        ElevatedFilterChip(
                            selected = selected,
                            onClick = {
                                onSelectedSpeciesChanged(species)
                            },
                            label = {
                                Text(
                                    text = stringResource(species.title),
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            },
                            leadingIcon = {
                                Icon(
                                    imageVector = species.icon(),
                                    contentDescription = null,
                                    modifier = Modifier.size(16.dp)
                                )
                            }
                        )
                    }
                }
            }
        }
        // Below 500.dp, the chips are split into two centred rows so each row stays narrow.
        AnimatedVisibility(
            visible = tabsWidth < 500.dp
        ) {
            // Centres both rows horizontally and stacks them from the top.
            Column(
                modifier = modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // The first row holds the entries with ordinal 0 and 1.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Loops over all entries and filters by ordinal, so the split follows
                    // declaration order and not the entry names.
                    for (species in RecordingSpeciesChips.entries) {
                        val selected = selectedSpecies == species
                        // Only the first two entries belong to the top row.
                        if (species.ordinal < 2) {
                            // Same chip as in the wide layout, so selection and clicks behave the
                            // same in both layouts.
                            ElevatedFilterChip(
                                selected = selected,
                                onClick = {
                                    onSelectedSpeciesChanged(species)
                                },
                                label = {
                                    Text(
                                        text = stringResource(species.title),
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                },
                                leadingIcon = {
                                    Icon(
                                        imageVector = species.icon(),
                                        contentDescription = null,
                                        modifier = Modifier.size(16.dp)
                                    )
                                }
                            )
                        }
                    }
                }
                // The second row holds every entry with ordinal 2 or higher, so a newly added
                // entry lands here.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Repeats the loop with the complementary condition, so each entry appears in
                    // exactly one row.
                    for (species in RecordingSpeciesChips.entries) {
                        val selected = selectedSpecies == species
                        // ordinal 2 and up, which together with the check above covers every entry
                        // exactly once.
                        if (species.ordinal >= 2) {
                            // The chip is identical to those in the top row.
                            ElevatedFilterChip(
                                selected = selected,
                                onClick = {
                                    onSelectedSpeciesChanged(species)
                                },
                                label = {
                                    Text(
                                        text = stringResource(species.title),
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                },
                                leadingIcon = {
                                    Icon(
                                        imageVector = species.icon(),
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
}

/**
 * Preview that keeps the selection in local state, so clicking a chip in the preview moves the
 * highlight.
 */
@Preview
@Composable
fun MonitorAcquisitionAlertsContentPreview() {
    // Starts on DOG. Each click replaces the value through the callback below.
    var selectedSpeciesIndex by remember { mutableStateOf(RecordingSpeciesChips.DOG) }

    // Wraps the selector in MaterialTheme so the chips and text styles resolve.
    MaterialTheme {
        // No modifier is passed, so the default Modifier is used in both layouts.
        MonitorAcquisitionAlertsRecordingSpeciesChip(
            selectedSpecies = selectedSpeciesIndex,
            onSelectedSpeciesChanged = { selectedSpeciesIndex = it }
        )
    }
}
