/*
 * Builds the settings screen as a scrolling list of cards. Each card groups rows that either
 * change a setting in place or hand navigation back to the caller through a callback. SettingsView
 * measures its own width in dp, derives useColumn from it, and passes that flag to the sections
 * whose controls can be stacked vertically. Every card goes through SettingsSectionView, which
 * turns one section into one lazy-list item. Every row inside a card goes through
 * SettingsSectionItemView with a title, an icon and an optional trailing control, inline content
 * or support panel. No setting is stored here: current values arrive as parameters and every
 * change leaves through a callback, so a control only moves once the caller recomposes with the
 * new value.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import vet.inpulse.app.channel.DistributionChannel
import vet.inpulse.app.shared.data.LanguageOptions
import vet.inpulse.app.shared.preferences.subTypes.PdfGenerationEngine
import vet.inpulse.app.shared.views.InpScrollbarView
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Comment
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Science
import androidx.compose.material.icons.outlined.ShowChart
import androidx.compose.material.icons.outlined.Speaker
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Timeline
import androidx.compose.material3.Icon
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.automatic_connection_to_the_device
import zalnenex.app.generated.resources.ecg_analysis
import zalnenex.app.generated.resources.filters_text
import zalnenex.app.generated.resources.leads_display_pattern
import zalnenex.app.generated.resources.notifications_text
import zalnenex.app.generated.resources.phrase_bank
import zalnenex.app.generated.resources.power_grid_frequency
import zalnenex.app.generated.resources.sampling_rate
import zalnenex.app.generated.resources.select_a_language
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.toAnnotatedString
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Warning
import zalnenex.app.generated.resources.always_show_acquisition_bars
import zalnenex.app.generated.resources.always_show_acquisition_bars_description
import zalnenex.app.generated.resources.app_theme
import zalnenex.app.generated.resources.advanced_settings
import zalnenex.app.generated.resources.audio_settings
import zalnenex.app.generated.resources.charts
import zalnenex.app.generated.resources.experimental_mode
import zalnenex.app.generated.resources.experimental_mode_description
import zalnenex.app.generated.resources.generate_pdf
import zalnenex.app.generated.resources.temperature_text
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.HorizontalDivider
import zalnenex.app.generated.resources.alarms
import zalnenex.app.generated.resources.channel_beta
import zalnenex.app.generated.resources.channel_extra
import zalnenex.app.generated.resources.channel_production
import zalnenex.app.generated.resources.distribution_channel
import zalnenex.app.generated.resources.distribution_channel_current
import androidx.compose.foundation.layout.PaddingValues
import zalnenex.app.generated.resources.pdf_engine_local
import zalnenex.app.generated.resources.pdf_engine_server
import vet.inpulse.app.shared.utils.displayLabel
import vet.inpulse.app.shared.views.RowOrColumnScope
import vet.inpulse.app.shared.views.SettingsSingleChoiceSegmentedButtonsView

/**
 * Current values come in as parameters, and each callback fires on a user action without updating
 * anything locally. The order of the SettingsSectionView calls below fixes the card order. The
 * distribution channel card is the only card that can be left out of the list. Inside their cards,
 * the PDF engine row and the experimental mode row are shown or hidden by their own flags.
 */
@Composable
fun SettingsView(
    modifier: Modifier = Modifier,
    userCanEnabledExperimentalMode: Boolean,
    selectedLanguage: LanguageOptions,
    experimentalModeEnabled: Boolean,
    keepAcquisitionBarsVisible: Boolean,
    selectedTemperatureUnit: TemperatureUnit,
    pdfGenerationEngine: PdfGenerationEngine,
    showPdfGenerationEngineSetting: Boolean,
    currentDistributionChannel: DistributionChannel?,
    showDistributionChannelSettings: Boolean,
    onOpenEcgSamplingFrequencySettingsRequest: () -> Unit,
    onOpenPowerGridFrequencySettingsRequest: () -> Unit,
    onOpenBindDeviceSettingsRequest: () -> Unit,
    onLanguageChanged: (LanguageOptions) -> Unit,
    onOpenThemeSettingsRequest: () -> Unit,
    onOpenLeadsDisplayPatternSettingsRequest: () -> Unit,
    onOpenEcgAnalysisFiltersSettingsRequest: () -> Unit,
    onOpenEcgAnalysisSettingsRequest: () -> Unit,
    onOpenPhraseBankRequest: () -> Unit,
    onExperimentalModeChanged: (Boolean) -> Unit,
    onKeepAcquisitionBarsVisibleChanged: (Boolean) -> Unit,
    onOpenChartsSettingsRequest: () -> Unit,
    onOpenAudioSettingsRequest: () -> Unit,
    onOpenAcquisitionAlarmsBySpeciesSettingsRequest: () -> Unit,
    onSelectedTemperatureUnitChanged: (TemperatureUnit) -> Unit,
    onPdfGenerationEngineChanged: (PdfGenerationEngine) -> Unit,
    onOpenDistributionChannelSettingsRequest: () -> Unit,
    onOpenAdvancedSettingsRequest: () -> Unit,
) {

    // Holds the LazyColumn width in dp, written after layout. It starts at 0.dp, so the first
    // composition runs with useColumn true. A screen measured at 550dp or wider only switches to
    // row layout after that first measurement arrives.
    var viewWidth by remember { mutableStateOf(0.dp) }
    // Narrow layouts (below 550dp) stack their controls vertically
    val useColumn by remember(viewWidth) {

        // The comparison is rebuilt whenever viewWidth changes because viewWidth is the remember
        // key. The 550dp threshold is the screen's only breakpoint.
        derivedStateOf {

            // For example, a list 1080 px wide at density 2.625 measures about 411.4dp, which is
            // below 550dp, so useColumn is true. At 1600 px and density 2.0 it measures 800dp, so
            // useColumn is false.
            viewWidth < 550.dp
        }
    }

    // The same list state drives both the LazyColumn and the scrollbar adapter, so the scrollbar
    // thumb follows the list's real scroll position. Giving either one its own state would detach
    // the scrollbar from the list.
    val lazyListState = rememberLazyListState()
    // The adapter is remembered against lazyListState and is only read by InpScrollbarView at the
    // end of the box.
    val rememberAdapterScroll = inpRememberLazyListScrollbarAdapter(lazyListState)

    // The box stacks its children, so the scrollbar declared after the LazyColumn is drawn over it
    // and can be aligned to the box's right edge.
    BoxWithConstraints(modifier) {

        // Density is read here so the pixel width reported by layout can be turned into dp for the
        // 550dp check.
        val density = LocalDensity.current

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned {
                    // size.width is in pixels; dividing by density.density converts it to dp. For
                    // example, 1200 px / 3.0 = 400dp. Writing viewWidth here, after layout, feeds
                    // the useColumn check on the next composition.
                    viewWidth = (it.size.width / density.density).dp
                },
            state = lazyListState,
        ) {

            // Language card: the language radio list followed by the entry that opens theme
            // settings.
            SettingsSectionView {

                SettingsLanguageView(
                    modifier = Modifier.fillMaxWidth(),
                    selectedLanguage = selectedLanguage,
                    languageChanged = onLanguageChanged,
                    openThemeSettingsRequest = onOpenThemeSettingsRequest,
                )
            }

            // The measurement card receives useColumn so its temperature and PDF engine choices
            // can stack on narrow screens. showPdfGenerationEngineSetting only hides the PDF row,
            // never the whole card.
            SettingsSectionView {

                SettingsMeasurementView(
                    modifier = Modifier.fillMaxWidth(),
                    selectedTemperatureUnit = selectedTemperatureUnit,
                    pdfGenerationEngine = pdfGenerationEngine,
                    showPdfGenerationEngineSetting = showPdfGenerationEngineSetting,
                    selectedTemperatureUnitChanged = onSelectedTemperatureUnitChanged,
                    selectedPdfGenerationEngineChanged = onPdfGenerationEngineChanged,
                    useColumn = useColumn,
                )
            }

            // Single-row card holding the phrase bank entry.
            SettingsSectionView {

                SettingsPhraseBankView(
                    modifier = Modifier.fillMaxWidth(),
                    onPhraseBankRequest = onOpenPhraseBankRequest,
                )
            }

            // ECG card: leads display pattern, filters and analysis entries, each forwarding its
            // own callback.
            SettingsSectionView {

                SettingsECGView(
                    modifier = Modifier.fillMaxWidth(),
                    onOpenLeadsDisplayPatternSettingsRequest = onOpenLeadsDisplayPatternSettingsRequest,
                    openEcgAnalysisFiltersSettings = onOpenEcgAnalysisFiltersSettingsRequest,
                    openEcgAnalysisSettings = onOpenEcgAnalysisSettingsRequest,
                )
            }

            // Acquisition card: species alarms, charts and audio entries.
            SettingsSectionView {

                SettingsSensorsView(
                    modifier = Modifier.fillMaxWidth(),
                    onOpenAcquisitionAlarmsBySpeciesSettingsRequest = onOpenAcquisitionAlarmsBySpeciesSettingsRequest,
                    onOpenChartsSettingsRequest = onOpenChartsSettingsRequest,
                    onOpenAudioSettingsRequest = onOpenAudioSettingsRequest,
                )
            }

            // Device card: device binding, power grid frequency and ECG sampling rate entries,
            // each opening another screen through its callback.
            SettingsSectionView {

                SettingsSensorsConfigurationView(
                    modifier = Modifier.fillMaxWidth(),
                    useColumn = useColumn,
                    onOpenBindDeviceSettingsRequest = onOpenBindDeviceSettingsRequest,
                    onPowerGridFrequencySettingsRequest = onOpenPowerGridFrequencySettingsRequest,
                    onEcgSamplingFrequencySettingsRequest = onOpenEcgSamplingFrequencySettingsRequest,
                )
            }

            // When the flag is false, no list item is added at all, so neither the card nor its
            // padding appears. When the card is shown, currentDistributionChannel may still be
            // null.
            if (showDistributionChannelSettings) {

                SettingsSectionView {

                    SettingsDistributionChannelView(
                        modifier = Modifier.fillMaxWidth(),
                        distributionChannel = currentDistributionChannel,
                        onOpenDistributionChannelSettings = onOpenDistributionChannelSettingsRequest,
                    )
                }
            }

            // Last card: the acquisition bars switch, the experimental mode switch when permitted,
            // and the advanced settings entry.
            SettingsSectionView {

                SettingsAppInfoView(
                    modifier = Modifier.fillMaxWidth(),
                    experimentalModeEnabled = experimentalModeEnabled,
                    userCanEnabledExperimentalMode = userCanEnabledExperimentalMode,
                    keepAcquisitionBarsVisible = keepAcquisitionBarsVisible,
                    onExperimentalModeEnabledChanged = onExperimentalModeChanged,
                    onKeepAcquisitionBarsVisibleChanged = onKeepAcquisitionBarsVisibleChanged,
                    onAdvancedSettingsRequest = onOpenAdvancedSettingsRequest,
                )
            }

            // A plain 40dp item after the last card leaves empty space at the end of the list, so
            // the last card does not end flush with the bottom edge when fully scrolled.
            item { Spacer(modifier = Modifier.height(40.dp)) }
        }

        // The test tag lets UI tests find the scrollbar. isVertical matches the direction of the
        // LazyColumn it tracks through the shared state.
        InpScrollbarView(
            adapter = rememberAdapterScroll,
            modifier = Modifier.align(Alignment.CenterEnd).testTag("vertical_scrollbar_input_list"),
            isVertical = true,
        )
    }
}

/**
 * Each call adds exactly one lazy item, so a section is composed, measured and recycled as a unit.
 * The optional title row sits above the card, outside it, and is handed the onSurfaceVariant color
 * to draw with. The content lambda runs inside a Column within the card, so section bodies stack
 * their rows vertically without needing a Column of their own.
 */
fun LazyListScope.SettingsSectionView(
    title: (@Composable RowScope.(color: Color) -> Unit)? = null,
    content: @Composable (ColumnScope.() -> Unit),
) = item {

    // Each item pads all four sides by 10dp, so two adjacent cards end up 20dp apart, 10dp from
    // each item. The same padding keeps every card 10dp in from the screen edges.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(all = 10.dp),
    ) {

        // With a null title no header row is composed, and the card starts right after the outer
        // padding.
        if (title != null) {

            // The header row is indented 20dp horizontally, which puts its content further in than
            // the card's edge at 10dp.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 5.dp),
            ) {

                // The color is passed to the title lambda rather than read inside it, so every
                // section header uses the theme's onSurfaceVariant.
                title(MaterialTheme.colorScheme.onSurfaceVariant)

                // The weighted spacer takes all leftover width, keeping the title content at the
                // start of the row.
                Spacer(modifier = Modifier.weight(1f))
            }
        }

        // Square corners and 4dp elevation; the container color is set explicitly to the theme
        // surface color.
        Card(
            modifier = Modifier
                .fillMaxWidth(),
            shape = RectangleShape,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
            elevation = CardDefaults.elevatedCardElevation(4.dp),
        ) {

            // This 10dp vertical padding keeps the first and last rows off the card's top and
            // bottom edges. No horizontal padding is added here, so the rows and dividers span the
            // full card width.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
            ) {

                // Content runs in ColumnScope, so a section body may use column-only modifiers
                // such as weight.
                content()
            }
        }
    }
}


// Section bodies used by SettingsView; each groups the rows of one card, separated by dividers.

@Composable
private fun SettingsLanguageView(
    modifier: Modifier = Modifier,
    selectedLanguage: LanguageOptions,
    languageChanged: (LanguageOptions) -> Unit,
    openThemeSettingsRequest: () -> Unit,
) {
    // The language list always gets useColumn = true, whatever the screen width. The measurement
    // rows follow the measured width instead.
    Column(modifier) {
        LanguageSettingsView(
            useColumn = true,
            selectedLanguage = selectedLanguage,
            onLanguageChanged = languageChanged,
        )
        // Dividers go only between rows: none before the first row or after the last. The other
        // section bodies follow the same rule.
        HorizontalDivider()
        OpenThemeSettingsView(onOpenThemeSettingsRequest = openThemeSettingsRequest)
    }
}

@Composable
private fun SettingsMeasurementView(
    modifier: Modifier = Modifier,
    selectedTemperatureUnit: TemperatureUnit,
    pdfGenerationEngine: PdfGenerationEngine,
    showPdfGenerationEngineSetting: Boolean,
    selectedTemperatureUnitChanged: (TemperatureUnit) -> Unit,
    selectedPdfGenerationEngineChanged: (PdfGenerationEngine) -> Unit,
    useColumn: Boolean,
) {
    // Both rows receive the same useColumn, so they switch orientation together when the width
    // crosses 550dp.
    Column(modifier) {
        TemperatureUnitSettingsView(
            useColumn = useColumn,
            selectedTemperatureUnit = selectedTemperatureUnit,
            onSelectedTemperatureUnitChanged = selectedTemperatureUnitChanged,
        )
        // The divider sits inside the animated block so it appears and disappears with the PDF
        // engine setting.
        AnimatedVisibility(visible = showPdfGenerationEngineSetting) {
            // Wrapping the divider and the PDF row in one Column makes AnimatedVisibility treat
            // them as a single block that enters and leaves together.
            Column {
                HorizontalDivider()
                GeneratePdfSettingsView(
                    useColumn = useColumn,
                    pdfGenerationEngine = pdfGenerationEngine,
                    onPdfGenerationEngineChanged = selectedPdfGenerationEngineChanged,
                )
            }
        }
    }
}

@Composable
private fun SettingsPhraseBankView(
    modifier: Modifier = Modifier,
    onPhraseBankRequest: () -> Unit,
) {
    // A single row, so there is no divider.
    Column(modifier) {
        OpenPhraseBankSettingsView(onOpenPhraseBankRequest = onPhraseBankRequest)
    }
}

@Composable
private fun SettingsECGView(
    modifier: Modifier = Modifier,
    onOpenLeadsDisplayPatternSettingsRequest: () -> Unit,
    openEcgAnalysisFiltersSettings: () -> Unit,
    openEcgAnalysisSettings: () -> Unit,
) {
    // Three navigation rows with a divider between each pair. None of them keeps state.
    Column(modifier) {
        OpenLeadsDisplayPatternSettingsView(onOpenLeadsDisplayPatternSettingsRequest = onOpenLeadsDisplayPatternSettingsRequest)
        HorizontalDivider()
        OpenEcgAnalysisFiltersSettingsView(onOpenEcgAnalysisFiltersSettingsRequest = openEcgAnalysisFiltersSettings)
        HorizontalDivider()
        // This row is given openEcgAnalysisSettings under the parameter name
        // onOpenEcgAnalysisFiltersSettingsRequest. It therefore opens the analysis settings, not
        // the filters settings opened by the row above.
        OpenEcgAnalysisSettingsView(onOpenEcgAnalysisFiltersSettingsRequest = openEcgAnalysisSettings)
    }
}

@Composable
private fun SettingsSensorsView(
    modifier: Modifier = Modifier,
    onOpenAcquisitionAlarmsBySpeciesSettingsRequest: () -> Unit,
    onOpenChartsSettingsRequest: () -> Unit,
    onOpenAudioSettingsRequest: () -> Unit,
) {
    Column(modifier) {
        // The alarms row passes no icon argument, unlike its two neighbours.
        OpenAcquisitionAlarmsBySpeciesSettingsView(onOpenAcquisitionAlarmsBySpeciesSettingsRequest = onOpenAcquisitionAlarmsBySpeciesSettingsRequest)
        HorizontalDivider()
        OpenChartsSettingsView(onOpenChartsSettingsRequest = onOpenChartsSettingsRequest)
        HorizontalDivider()
        OpenAudioSettingsView(onOpenAudioSettingsRequest = onOpenAudioSettingsRequest)
    }
}

@Composable
private fun SettingsSensorsConfigurationView(
    modifier: Modifier = Modifier,
    useColumn: Boolean,
    onOpenBindDeviceSettingsRequest: () -> Unit,
    onPowerGridFrequencySettingsRequest: () -> Unit,
    onEcgSamplingFrequencySettingsRequest: () -> Unit,
) {
    // Each row only forwards its callback; this body adds nothing but dividers.
    Column(modifier) {
        OpenBindDeviceSettingsView(onOpenBindDeviceSettingsRequest = onOpenBindDeviceSettingsRequest)
        HorizontalDivider()
        OpenPowerGridFrequencySettingsView(onOpenPowerGridFrequencySettingsRequest = onPowerGridFrequencySettingsRequest)
        HorizontalDivider()
        OpenEcgSamplingFrequencySettingsView(onOpenEcgSamplingFrequencySettingsRequest = onEcgSamplingFrequencySettingsRequest)
    }
}

@Composable
private fun SettingsDistributionChannelView(
    modifier: Modifier = Modifier,
    distributionChannel: DistributionChannel?,
    onOpenDistributionChannelSettings: () -> Unit,
) {
    Column(modifier) {
        // The channel is passed through as is, including null.
        OpenDistributionChannelSettingsView(
            currentChannel = distributionChannel,
            onOpenDistributionChannelSettingsRequest = onOpenDistributionChannelSettings,
        )
    }
}

@Composable
private fun SettingsAppInfoView(
    modifier: Modifier = Modifier,
    experimentalModeEnabled: Boolean,
    userCanEnabledExperimentalMode: Boolean,
    keepAcquisitionBarsVisible: Boolean,
    onExperimentalModeEnabledChanged: (Boolean) -> Unit,
    onKeepAcquisitionBarsVisibleChanged: (Boolean) -> Unit,
    onAdvancedSettingsRequest: () -> Unit,
) {
    Column(modifier) {
        // The acquisition bars row always comes first, so the divider before the advanced row
        // always has a row above it.
        KeepAcquisitionBarsVisibleSettingsView(
            keepAcquisitionBarsVisible = keepAcquisitionBarsVisible,
            onKeepAcquisitionBarsVisibleChanged = onKeepAcquisitionBarsVisibleChanged,
        )
        // Only users allowed to enable experimental mode see its switch.
        if (userCanEnabledExperimentalMode) {
            // The divider sits inside the if, so hiding the experimental switch removes its
            // divider too. That leaves exactly one divider between the remaining rows.
            HorizontalDivider()
            ExperimentalModeSettingsView(
                experimentalModeEnabled = experimentalModeEnabled,
                onExperimentalModeChanged = onExperimentalModeEnabledChanged,
            )
        }
        // This divider is always drawn because at least the acquisition bars row precedes it.
        HorizontalDivider()
        OpenAdvancedSettingsView(onOpenAdvancedSettingsRequest = onAdvancedSettingsRequest)
    }
}

@Composable
private fun SettingsArrowIcon() {
    // Decorative chevron with no content description, since the row title carries the meaning. The
    // AutoMirrored variant is flipped in right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
}

/**
 * Lists every LanguageOptions entry as a radio row; adding an entry to the enum adds a row here
 * with no other change.
 */
@Composable
private fun LanguageSettingsView(
    useColumn: Boolean,
    selectedLanguage: LanguageOptions,
    onLanguageChanged: ((LanguageOptions) -> Unit),
) = SettingsSectionItemView(
    title = stringResource(Res.string.select_a_language).toAnnotatedString(),
    icon = { Icon(Icons.Outlined.Language, contentDescription = null) },
    useColumn = useColumn,
) { _ ->
    LanguageOptions.entries.forEach { language ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Selection is an equality check against selectedLanguage, so exactly one entry
            // appears selected when selectedLanguage is an entry. onClick reports the tapped
            // language even when it is already selected. The radio only moves after the caller
            // passes the new value back.
            RadioButton(
                selected = language == selectedLanguage,
                onClick = { onLanguageChanged(language) },
            )
            // The label is the enum constant's name, not a string resource.
            Text(language.name)
        }
    }
}

// Rows without inline content; the whole row acts through onClick, handing navigation to the
// caller.

@Composable
private fun OpenPhraseBankSettingsView(
    onOpenPhraseBankRequest: (() -> Unit),
) = SettingsSectionItemView(
    title = stringResource(Res.string.phrase_bank).toAnnotatedString(),
    onClick = onOpenPhraseBankRequest,
    icon = { Icon(Icons.AutoMirrored.Outlined.Comment, contentDescription = null) },
    trailingIcon = { SettingsArrowIcon() },
)

/**
 * The leads display pattern entry: a navigation row with a trailing chevron and no inline content.
 */
@Composable
private fun OpenLeadsDisplayPatternSettingsView(
    onOpenLeadsDisplayPatternSettingsRequest: (() -> Unit),
) = SettingsSectionItemView(
    title = stringResource(Res.string.leads_display_pattern).toAnnotatedString(),
    onClick = onOpenLeadsDisplayPatternSettingsRequest,
    icon = { Icon(Icons.Outlined.Timeline, contentDescription = null) },
    trailingIcon = { SettingsArrowIcon() },
)

/**
 * Filters entry; tapping anywhere on the row invokes the callback.
 */
@Composable
private fun OpenEcgAnalysisFiltersSettingsView(
    onOpenEcgAnalysisFiltersSettingsRequest: (() -> Unit),
) = SettingsSectionItemView(
    title = stringResource(Res.string.filters_text).toAnnotatedString(),
    onClick = onOpenEcgAnalysisFiltersSettingsRequest,
    icon = { Icon(Icons.Outlined.ShowChart, contentDescription = null) },
    trailingIcon = { SettingsArrowIcon() },
)

/**
 * Analysis entry; it follows the same structure as the filters row above.
 */
@Composable
private fun OpenEcgAnalysisSettingsView(
    onOpenEcgAnalysisFiltersSettingsRequest: (() -> Unit),
) = SettingsSectionItemView(
    title = stringResource(Res.string.ecg_analysis).toAnnotatedString(),
    onClick = onOpenEcgAnalysisFiltersSettingsRequest,
    icon = { Icon(Icons.Outlined.Science, contentDescription = null) },
    trailingIcon = { SettingsArrowIcon() },
)

/**
 * Sampling rate entry; the rate itself is chosen on the screen the callback leads to.
 */
@Composable
private fun OpenEcgSamplingFrequencySettingsView(
    onOpenEcgSamplingFrequencySettingsRequest: (() -> Unit),
) = SettingsSectionItemView(
    title = stringResource(Res.string.sampling_rate).toAnnotatedString(),
    onClick = onOpenEcgSamplingFrequencySettingsRequest,
    icon = { Icon(Icons.Outlined.Speed, contentDescription = null) },
    trailingIcon = { SettingsArrowIcon() },
)

/**
 * Public, unlike most rows in this file, so it can be called outside it. It depends only on its
 * callback and string resources.
 */
@Composable
fun OpenPowerGridFrequencySettingsView(
    onOpenPowerGridFrequencySettingsRequest: (() -> Unit),
) = SettingsSectionItemView(
    title = stringResource(Res.string.power_grid_frequency).toAnnotatedString(),
    onClick = onOpenPowerGridFrequencySettingsRequest,
    icon = { Icon(Icons.Outlined.MonitorHeart, contentDescription = null) },
    trailingIcon = { SettingsArrowIcon() },
)

/**
 * Public as well. It shows a fixed title and a fixed icon whatever the current binding state,
 * because no state is passed in.
 */
@Composable
fun OpenBindDeviceSettingsView(
    onOpenBindDeviceSettingsRequest: (() -> Unit),
) = SettingsSectionItemView(
    title = stringResource(Res.string.automatic_connection_to_the_device).toAnnotatedString(),
    onClick = onOpenBindDeviceSettingsRequest,
    icon = { Icon(Icons.Outlined.LinkOff, contentDescription = null) },
    trailingIcon = { SettingsArrowIcon() },
)

/**
 * The toggle reflects keepAcquisitionBarsVisible exactly as given and reports changes only through
 * the callback, so the caller owns the stored value.
 */
@Composable
private fun KeepAcquisitionBarsVisibleSettingsView(
    keepAcquisitionBarsVisible: Boolean,
    onKeepAcquisitionBarsVisibleChanged: (Boolean) -> Unit,
) {
    // The row has no onClick, so only the Switch in the trailing slot changes the value. The
    // support panel below the row shows a fixed description string.
    SettingsSectionItemView(
        title = stringResource(Res.string.always_show_acquisition_bars).toAnnotatedString(),
        icon = {
            Icon(imageVector = Icons.Outlined.Info, contentDescription = null)
        },
        trailingIcon = {
            Switch(
                checked = keepAcquisitionBarsVisible,
                onCheckedChange = onKeepAcquisitionBarsVisibleChanged,
            )
        },
        supportPanel = {
            SettingsItemDescriptionView(stringResource(Res.string.always_show_acquisition_bars_description))
        },
    )
}

@Composable
private fun ExperimentalModeSettingsView(
    experimentalModeEnabled: Boolean,
    onExperimentalModeChanged: (Boolean) -> Unit,
) {
    // Same structure as the acquisition bars row. The caller decides whether this row is composed
    // at all, based on userCanEnabledExperimentalMode.
    SettingsSectionItemView(
        title = stringResource(Res.string.experimental_mode).toAnnotatedString(),
        icon = {
            Icon(imageVector = Icons.Outlined.Warning, contentDescription = null)
        },
        trailingIcon = {
            Switch(
                checked = experimentalModeEnabled,
                onCheckedChange = onExperimentalModeChanged,
            )
        },
        supportPanel = {
            SettingsItemDescriptionView(stringResource(Res.string.experimental_mode_description))
        },
    )
}

@Composable
private fun OpenAdvancedSettingsView(
    onOpenAdvancedSettingsRequest: () -> Unit
) {
    // A navigation row; the advanced settings live entirely on the screen the callback leads to.
    SettingsSectionItemView(
        title = stringResource(Res.string.advanced_settings).toAnnotatedString(),
        onClick = onOpenAdvancedSettingsRequest,
        icon = {
            Icon(imageVector = Icons.Outlined.Build, contentDescription = null)
        },
        trailingIcon = { SettingsArrowIcon() },
    )
}

@Composable
private fun OpenThemeSettingsView(
    onOpenThemeSettingsRequest: () -> Unit,
) {
    // Theme entry. It sits in the language card, below the radio list.
    SettingsSectionItemView(
        title = stringResource(Res.string.app_theme).toAnnotatedString(),
        onClick = onOpenThemeSettingsRequest,
        icon = {
            Icon(imageVector = Icons.Outlined.Star, contentDescription = null)
        },
        trailingIcon = { SettingsArrowIcon() },
    )
}

@Composable
private fun OpenChartsSettingsView(
    onOpenChartsSettingsRequest: () -> Unit,
) {
    // Charts entry, with the same chevron and click pattern as the other navigation rows.
    SettingsSectionItemView(
        title = stringResource(Res.string.charts).toAnnotatedString(),
        onClick = onOpenChartsSettingsRequest,
        icon = {
            Icon(imageVector = Icons.Outlined.Settings, contentDescription = null)
        },
        trailingIcon = { SettingsArrowIcon() },
    )
}

@Composable
fun OpenAudioSettingsView(
    onOpenAudioSettingsRequest: () -> Unit,
) {
    // Public audio entry; it forwards only its callback.
    SettingsSectionItemView(
        title = stringResource(Res.string.audio_settings).toAnnotatedString(),
        onClick = onOpenAudioSettingsRequest,
        icon = {
            Icon(imageVector = Icons.Outlined.Notifications, contentDescription = null)
        },
        trailingIcon = { SettingsArrowIcon() },
    )
}

@Composable
private fun TemperatureUnitSettingsView(
    useColumn: Boolean,
    selectedTemperatureUnit: TemperatureUnit,
    onSelectedTemperatureUnitChanged: (TemperatureUnit) -> Unit,
) {
    // Unlike the navigation rows, this one has no onClick. Changes come only from the segmented
    // buttons in its content, whose layout direction follows useColumn.
    SettingsSectionItemView(
        title = stringResource(Res.string.temperature_text).toAnnotatedString(),
        useColumn = useColumn,
        icon = {
            Icon(imageVector = Icons.Outlined.Info, contentDescription = null)
        },
        content = { _ ->
            // TemperatureUnit.entries sets both the button set and their order.
            SettingsSingleChoiceSegmentedButtonsView(
                items = TemperatureUnit.entries,
                value = selectedTemperatureUnit,
                getItemLabel = { unit -> unit.displayLabel() },
                onSelectedItemChanged = onSelectedTemperatureUnitChanged,
            )
        }
    )
}

@Composable
private fun GeneratePdfSettingsView(
    useColumn: Boolean,
    pdfGenerationEngine: PdfGenerationEngine,
    onPdfGenerationEngineChanged: (PdfGenerationEngine) -> Unit,
) {
    // The engine choice is shown as segmented buttons in TemperatureUnit's style. The button order
    // follows PdfGenerationEngine.entries.
    SettingsSectionItemView(
        title = stringResource(Res.string.generate_pdf).toAnnotatedString(),
        useColumn = useColumn,
        icon = {
            Icon(imageVector = Icons.Outlined.Share, contentDescription = null)
        },
        content = { _ ->
            SettingsSingleChoiceSegmentedButtonsView(
                items = PdfGenerationEngine.entries,
                value = pdfGenerationEngine,
                getItemLabel = { choice ->
                    when (choice) {
                        // The when has no else branch, so it must cover every PdfGenerationEngine
                        // value for this to compile. Adding an engine therefore forces a label to
                        // be added here.
                        PdfGenerationEngine.SERVER -> stringResource(Res.string.pdf_engine_server)
                        // LOCALLY maps to the local-engine string and SERVER to the server string
                        // above. Labels are resolved on each composition, so they follow a
                        // language change.
                        PdfGenerationEngine.LOCALLY -> stringResource(Res.string.pdf_engine_local)
                    }
                },
                onSelectedItemChanged = onPdfGenerationEngineChanged,
            )
        }
    )
}

/**
 * Row that opens the per-species acquisition alarm settings.
 */
@Composable
fun OpenAcquisitionAlarmsBySpeciesSettingsView(
    onOpenAcquisitionAlarmsBySpeciesSettingsRequest: () -> Unit,
) {
    // Navigation row with no icon argument and no support panel.
    SettingsSectionItemView(
        title = stringResource(Res.string.alarms).toAnnotatedString(),
        onClick = onOpenAcquisitionAlarmsBySpeciesSettingsRequest,
        trailingIcon = { SettingsArrowIcon() },
    )
}

/**
 * The when is an expression with no else branch, so a new DistributionChannel value will not
 * compile until it gets a label here.
 */
@Composable
fun DistributionChannel.localizedLabel(): String = when (this) {
    // Each channel maps to its own string resource, and the result is resolved in the current
    // language.
    DistributionChannel.PRODUCTION -> stringResource(Res.string.channel_production)
    DistributionChannel.BETA -> stringResource(Res.string.channel_beta)
    DistributionChannel.EXTRA -> stringResource(Res.string.channel_extra)
}

@Composable
fun OpenDistributionChannelSettingsView(
    currentChannel: DistributionChannel?,
    onOpenDistributionChannelSettingsRequest: () -> Unit,
) {
    // Null when no channel is known, so the row then shows only its title.
    val localizedChannel = currentChannel?.let { stringResource(Res.string.distribution_channel_current, it.localizedLabel()) }
    // The support panel lambda is always passed, but it draws nothing when localizedChannel is
    // null. For BETA, the panel shows the distribution_channel_current text formatted with the
    // channel_beta label.
    SettingsSectionItemView(
        title = stringResource(Res.string.distribution_channel).toAnnotatedString(),
        onClick = onOpenDistributionChannelSettingsRequest,
        trailingIcon = { SettingsArrowIcon() },
        supportPanel = {
            localizedChannel?.let { SettingsItemDescriptionView(it) }
        },
    )
}
