/*
 * Builds a settings screen where alert limits for each vital sign are edited per species.
 * AlertsConfigurationView measures its width, then fills one lazy list: a species selector first,
 * then sections that each filter the incoming alert map down to a fixed group of alert types.
 * AlertConfigurationSectionView turns each entry of a group into one settings row, with title text
 * built from the entry's label and current limits. Edits go out through onAlertStateChanged and
 * nothing is stored here, so the caller must pass the updated map back in for a change to show.
 * The species chip switcher at the end picks a full or compact layout from its measured width.
 */
package vet.inpulse.app.settings.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.blood_pressure_text_with_mmhg
import zalnenex.app.generated.resources.capno_text
import zalnenex.app.generated.resources.cardiac_frequency_text_with_bpm
import zalnenex.app.generated.resources.channel_one
import zalnenex.app.generated.resources.channel_two
import zalnenex.app.generated.resources.difference_text
import zalnenex.app.generated.resources.diastolic_text
import zalnenex.app.generated.resources.ecg_text
import zalnenex.app.generated.resources.etco_two
import zalnenex.app.generated.resources.ico_two
import zalnenex.app.generated.resources.interval_to_detect_apnea
import zalnenex.app.generated.resources.oxygen_saturation
import zalnenex.app.generated.resources.ppg_text
import zalnenex.app.generated.resources.respiratory_frequency_text
import zalnenex.app.generated.resources.systolic_text
import zalnenex.app.generated.resources.temperature_text_with_celsius

import kotlin.math.roundToInt

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview

import vet.inpulse.app.acquisition.monitor.views.components.RecordingSpeciesChips
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.InpLocalScrollbarStyle
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertConfiguration
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionConfigurationAlertType
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.shared.utils.toString

/**
 * Top-level alerts screen; the list and the scrollbar share one scroll state, and the measured
 * width decides how the species selector is laid out.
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
    // Starts at 0.dp, so before the first measure useColumn is true (0 < 730) and the species
    // selector is laid out as a column.
    var viewWidth by remember { mutableStateOf(0.dp) }
    // Narrow layouts stack the species selection vertically
    val useColumn by remember(viewWidth) { derivedStateOf { viewWidth < 730.dp } }
    // Handed to both the LazyColumn and the scrollbar adapter, so the scrollbar follows and drives
    // the same list position.
    val lazyListState = rememberLazyListState()
    val scrollbarAdapter = lazyListState.inpRememberLazyListScrollbarAdapter()
    BoxWithConstraints {
        // Writing maxWidth into state during composition makes the width-dependent values
        // recompose on resize, for example 800dp gives the row layout and 600dp gives the column.
        viewWidth = maxWidth
        Box(
            modifier = modifier,
        ) {
            LazyColumn(
                // Leave room on the end side for the scrollbar
                modifier = Modifier
                    .padding(start = 16.dp, end = InpLocalScrollbarStyle.current.thickness),
                state = lazyListState,
            ) {
                // Placed as the first list item, so the species selector scrolls away with the
                // sections instead of staying fixed.
                item {
                    SpeciesSelectionItem(
                        isColumn = useColumn,
                        viewWidth = viewWidth,
                        enabledSpeciesMap = enabledSpeciesMap,
                        selectedSpecies = selectedSpecies,
                        onSelectedSpeciesChanged = onSelectedSpeciesChanged,
                    )
                }
                // filter keeps alertState's iteration order, so rows appear in the order the
                // caller's map lists them; types missing from the map simply produce no row.
                AlertConfigurationSectionView(
                    title = Res.string.cardiac_frequency_text_with_bpm,
                    items = alertState.filter {
                        it.key in listOf(
                            AcquisitionConfigurationAlertType.ECG_FREQUENCY,
                            AcquisitionConfigurationAlertType.PPG_PULSE,
                        )
                    },
                    onAlertStateChanged = onAlertStateChanged,
                )
                // No title is passed, so the oxygen saturation row is sent to SettingsSectionView
                // with a null title.
                AlertConfigurationSectionView(
                    items = alertState.filter {
                        it.key == AcquisitionConfigurationAlertType.SPO2
                    },
                    onAlertStateChanged = onAlertStateChanged,
                )
                // Groups both non-invasive pressure limits under one millimetres-of-mercury
                // heading.
                AlertConfigurationSectionView(
                    title = Res.string.blood_pressure_text_with_mmhg,
                    items = alertState.filter {
                        it.key in listOf(
                            AcquisitionConfigurationAlertType.NIBP_DIASTOLIC,
                            AcquisitionConfigurationAlertType.NIBP_SYSTOLIC,
                        )
                    },
                    onAlertStateChanged = onAlertStateChanged,
                )
                // Both temperature channels and their difference share the Celsius heading.
                AlertConfigurationSectionView(
                    title = Res.string.temperature_text_with_celsius,
                    items = alertState.filter {
                        it.key in listOf(
                            AcquisitionConfigurationAlertType.TEMP_1,
                            AcquisitionConfigurationAlertType.TEMP_2,
                            AcquisitionConfigurationAlertType.TEMP_DELTA,
                        )
                    },
                    onAlertStateChanged = onAlertStateChanged,
                )
                // All four capnography alerts share one section, but the apnea entry is drawn
                // differently below.
                AlertConfigurationSectionView(
                    title = Res.string.capno_text,
                    items = alertState.filter {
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
            // Drawn over the end padding that the list leaves free, and kept visible even while
            // the list is not scrolling.
            InpScrollbarView(
                adapter = scrollbarAdapter,
                modifier = Modifier.align(Alignment.CenterEnd),
                alwaysVisible = true,
            )
        }
    }
}

/**
 * Declared on LazyListScope rather than as a composable, so each call adds its section straight
 * into the caller's LazyColumn; only the lambdas it passes run in composition.
 */
fun LazyListScope.AlertConfigurationSectionView(
    title: StringResource? = null,
    items: Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>,
    onAlertStateChanged: (AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration) -> Unit,
) {
    // The title resource is wrapped in a composable lambda only when one is given; otherwise null
    // is passed on unchanged.
    SettingsSectionView(
        title = if (title != null) { {
            SettingsSectionTitleTextView(stringResource(title))
        } } else null,
    ) {
        // Each entry becomes one row, and the map's order sets the row order inside the section.
        items.forEach { (type, config) ->
            when (type) {
                // The apnea alert is a single time interval, so the title shows only maxValue
                // rounded to whole seconds, for example 19.6 becomes "(20s)", and its own capno
                // value and toggle builders are used.
                AcquisitionConfigurationAlertType.CAPNO_APNEA -> {
                    SettingsSectionItemView(
                        title = buildAnnotatedString {
                            append(type.label)
                            withStyle(MaterialTheme.typography.labelSmall.toSpanStyle()) {
                                append(" (${config.maxValue.roundToInt()}s)")
                            }
                        },
                        value = capnoApneaValueContent(
                            config = config,
                            type = type,
                            onAlertStateChanged = onAlertStateChanged,
                        ),
                        toggle = capnoApneaToggleContent(
                            config = config,
                            onAlertStateChanged = onAlertStateChanged,
                            type = type,
                        )
                    )
                }
                else -> {
                    // Every other alert is a min/max range whose title shows both limits passed
                    // through the shared toString helper with 1 as the second argument, joined by
                    // an em dash.
                    SettingsSectionItemView(
                        title = buildAnnotatedString {
                            append(type.label)
                            withStyle(MaterialTheme.typography.labelSmall.toSpanStyle()) {
                                append(" (${toString(config.minValue, 1)} — ${toString(config.maxValue, 1)})")
                            }
                        },
                        value = valueRangeContent(
                            config = config,
                            type = type,
                            onAlertStateChanged = onAlertStateChanged,
                        ),
                        toggle = valueRangeToggleContent(
                            config = config,
                            onAlertStateChanged = onAlertStateChanged,
                            type = type,
                        )
                    )
                }
            }
        }
    }
}

/**
 * Getter is composable because stringResource only works during composition, so a label can be
 * read only inside composable content. The when has no else branch, so any new alert type must get
 * a label here before this compiles.
 */
private val AcquisitionConfigurationAlertType.label: String
    @Composable get() = when (this) {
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
 * Chooses between the full and the compact species chips from the available width; the same
 * modifier and callback go to both.
 */
@Composable
fun MonitorAcquisitionAlertsRecordingSpeciesChip(
    modifier: Modifier = Modifier,
    selectedSpecies: RecordingSpeciesChips,
    onSelectedSpeciesChanged: (RecordingSpeciesChips) -> Unit,
) {
    // Starts at 0.dp, so the compact chips are the visible branch until the first measure writes
    // the real width.
    var tabsWidth by remember { mutableStateOf(0.dp) }
    BoxWithConstraints {
        tabsWidth = maxWidth
        // At exactly 500dp the full chips show; at 499dp the compact ones do. The two conditions
        // are complements, so one branch is visible at a time, apart from animated transitions.
        AnimatedVisibility(
            visible = tabsWidth >= 500.dp,
            content = speciesChipsContent(
                modifier = modifier,
                selectedSpecies = selectedSpecies,
                onSelectedSpeciesChanged = onSelectedSpeciesChanged,
            )
        )
        AnimatedVisibility(
            visible = tabsWidth < 500.dp,
            content = compactSpeciesChipsContent(
                modifier = modifier,
                selectedSpecies = selectedSpecies,
                onSelectedSpeciesChanged = onSelectedSpeciesChanged,
            )
        )
    }
}

/**
 * Preview that keeps the selected chip in local state, starting from DOG, so taps in the preview
 * change the highlighted species.
 */
@Preview
@Composable
fun MonitorAcquisitionAlertsContentPreview() {
    var selectedSpeciesIndex by remember { mutableStateOf(RecordingSpeciesChips.DOG) }
    MaterialTheme {
        MonitorAcquisitionAlertsRecordingSpeciesChip(
            selectedSpecies = selectedSpeciesIndex,
            onSelectedSpeciesChanged = { selectedSpeciesIndex = it },
        )
    }
}
