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
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar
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
import androidx.compose.material.icons.filled.KeyboardArrowRight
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

    // The width starts at 0.dp, so the first frame always uses the column layout until the list
    // has been measured and this value is updated.
    var viewWidth by remember { mutableStateOf(0.dp) }
    // Narrow layouts (below 550dp) stack their controls vertically
    val useColumn by remember(viewWidth) {

        // derivedStateOf means readers only recompose when the crossing of the 550dp threshold
        // changes, not on every pixel of width change.
        derivedStateOf {

            viewWidth < 550.dp
        }
    }

    val lazyListState = rememberLazyListState()
    // The adapter is created from the same state the LazyColumn uses, so the scrollbar tracks the
    // list's actual scroll position.
    val rememberAdapterScroll = inpRememberLazyListScrollbarAdapter(lazyListState)

    BoxWithConstraints(modifier) {

        // The density is read here, outside the positioning callback, because CompositionLocals
        // can only be read during composition.
        val density = LocalDensity.current

        // Each SettingsSectionView call adds exactly one lazy item, so the order of the calls
        // below is the order the sections appear on screen.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned {
                    // onGloballyPositioned reports pixels, so dividing by density gives dp; for
                    // example, 1100 px at density 2.0 is 550 dp, which is just wide enough to keep
                    // the row layout.
                    viewWidth = (it.size.width / density.density).dp
                },
            state = lazyListState,
        ) {

            SettingsSectionView {

                SettingsLanguageView(
                    modifier = Modifier.fillMaxWidth(),
                    selectedLanguage = selectedLanguage,
                    languageChanged = onLanguageChanged,
                    openThemeSettingsRequest = onOpenThemeSettingsRequest,
                )
            }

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

            SettingsSectionView {

                SettingsPhraseBankView(
                    modifier = Modifier.fillMaxWidth(),
                    onPhraseBankRequest = onOpenPhraseBankRequest,
                )
            }

            SettingsSectionView {

                SettingsECGView(
                    modifier = Modifier.fillMaxWidth(),
                    onOpenLeadsDisplayPatternSettingsRequest = onOpenLeadsDisplayPatternSettingsRequest,
                    openEcgAnalysisFiltersSettings = onOpenEcgAnalysisFiltersSettingsRequest,
                    openEcgAnalysisSettings = onOpenEcgAnalysisSettingsRequest,
                )
            }

            SettingsSectionView {

                SettingsSensorsView(
                    modifier = Modifier.fillMaxWidth(),
                    onOpenAcquisitionAlarmsBySpeciesSettingsRequest = onOpenAcquisitionAlarmsBySpeciesSettingsRequest,
                    onOpenChartsSettingsRequest = onOpenChartsSettingsRequest,
                    onOpenAudioSettingsRequest = onOpenAudioSettingsRequest,
                )
            }

            SettingsSectionView {

                SettingsSensorsConfigurationView(
                    modifier = Modifier.fillMaxWidth(),
                    useColumn = useColumn,
                    onOpenBindDeviceSettingsRequest = onOpenBindDeviceSettingsRequest,
                    onPowerGridFrequencySettingsRequest = onOpenPowerGridFrequencySettingsRequest,
                    onEcgSamplingFrequencySettingsRequest = onOpenEcgSamplingFrequencySettingsRequest,
                )
            }

            // When this is false, no item is emitted at all, so the list is one item shorter
            // rather than containing an empty card.
            if (showDistributionChannelSettings) {

                SettingsSectionView {

                    SettingsDistributionChannelView(
                        modifier = Modifier.fillMaxWidth(),
                        distributionChannel = currentDistributionChannel,
                        onOpenDistributionChannelSettings = onOpenDistributionChannelSettingsRequest,
                    )
                }
            }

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

            // This trailing spacer lets the last card scroll clear of the bottom edge.
            item { Spacer(modifier = Modifier.height(40.dp)) }
        }

        // The scrollbar is drawn after the list inside the BoxWithConstraints, so it is layered
        // over the list rather than placed beside it.
        lazyListState.InpVerticalScrollBar(
            adapter = rememberAdapterScroll,
            modifier = Modifier.testTag("vertical_scrollbar_input_list"),
        )
    }
}

/**
 * This is an extension on LazyListScope, so it can only be called inside a LazyColumn builder, and
 * every call contributes one item that holds an optional title row followed by a card.
 */
fun LazyListScope.SettingsSectionView(
    title: (@Composable RowScope.(color: Color) -> Unit)? = null,
    content: @Composable (ColumnScope.() -> Unit),
) = item {

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(all = 10.dp),
    ) {

        // A null title leaves out the header row entirely, so the card sits directly under the
        // outer padding.
        if (title != null) {

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 5.dp),
            ) {

                // The title lambda receives the colour instead of reading the theme itself, so
                // every section header uses onSurfaceVariant.
                title(MaterialTheme.colorScheme.onSurfaceVariant)

                // The weighted spacer takes up the remaining width, which pushes the title content
                // to the start of the row.
                Spacer(modifier = Modifier.weight(1f))
            }
        }

        // The card has square corners and a surface-coloured background, with elevation giving the
        // only visual separation between sections.
        Card(
            modifier = Modifier
                .fillMaxWidth(),
            shape = RectangleShape,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
            elevation = CardDefaults.elevatedCardElevation(4.dp),
        ) {

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
            ) {

                content()
            }
        }
    }
}

/**
 * Lists every LanguageOptions entry as a radio row; adding an entry to the enum adds a row here
 * with no other change. useColumn is passed through to decide the section layout.
 */
@Composable
private fun LanguageSettingsView(
    useColumn: Boolean,
    selectedLanguage: LanguageOptions,
    onLanguageChanged: ((LanguageOptions) -> Unit),
) = SettingsSectionItemView(
    title = stringResource(Res.string.select_a_language).toAnnotatedString(),
    backIcon = { Icon(Icons.Outlined.Language, contentDescription = null) },
    useColumn = useColumn,
) { _, _ ->
    // One selectable entry per available language
    LanguageOptions.entries.forEach { language ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Exactly one button shows as selected, since LanguageOptions entries are distinct and
            // selection is equality with selectedLanguage. Clicking reports the language without
            // changing local state, so the caller must feed the new value back in for the
            // selection to move.
            RadioButton(
                selected = language == selectedLanguage,
                onClick = { onLanguageChanged(language) },
            )
            // Shows the enum constant name rather than a localized string, so renaming a
            // LanguageOptions entry changes the visible label.
            Text(language.name)
        }
    }
}

/**
 * The switch is fully controlled: it shows isNotificationsEnabled and only reports toggles, so it
 * flips only after the caller updates the value. It defaults to off when the caller omits it.
 */
@Composable
private fun NotificationsSettingsView(
    isNotificationsEnabled: Boolean = false,
    onNotificationsChanged: ((Boolean) -> Unit),
) = SettingsSectionItemView(
    title = stringResource(Res.string.notifications_text).toAnnotatedString(),
    trailingIcon = { Icon(Icons.Outlined.PowerSettingsNew, contentDescription = null) },
    backIcon = { Icon(Icons.Outlined.Speaker, contentDescription = null) },
) { _, _ ->
    Switch(
        checked = isNotificationsEnabled,
        onCheckedChange = onNotificationsChanged,
    )
}

/**
 * This and the rows below have no inline content; the whole row acts through onRequestClick,
 * handing navigation to the caller.
 */
@Composable
private fun OpenPhraseBankSettingsView(
    onOpenPhraseBankRequest: (() -> Unit),
) = SettingsSectionItemView(
    title = stringResource(Res.string.phrase_bank).toAnnotatedString(),
    onRequestClick = onOpenPhraseBankRequest,
    backIcon = { Icon(Icons.AutoMirrored.Outlined.Comment, contentDescription = null) },
)

@Composable
private fun OpenLeadsDisplayPatternSettingsView(
    onOpenLeadsDisplayPatternSettingsRequest: (() -> Unit),
) = SettingsSectionItemView(
    title = stringResource(Res.string.leads_display_pattern).toAnnotatedString(),
    onRequestClick = onOpenLeadsDisplayPatternSettingsRequest,
    backIcon = { Icon(Icons.Outlined.Timeline, contentDescription = null) },
)

@Composable
private fun OpenEcgAnalysisFiltersSettingsView(
    onOpenEcgAnalysisFiltersSettingsRequest: (() -> Unit),
) = SettingsSectionItemView(
    title = stringResource(Res.string.filters_text).toAnnotatedString(),
    onRequestClick = onOpenEcgAnalysisFiltersSettingsRequest,
    backIcon = { Icon(Icons.Outlined.ShowChart, contentDescription = null) },
)

/**
 * Shares its callback parameter name with the filters view, but draws under the ecg_analysis title
 * with a Science icon; whatever the caller passes here opens from that row.
 */
@Composable
private fun OpenEcgAnalysisSettingsView(
    onOpenEcgAnalysisFiltersSettingsRequest: (() -> Unit),
) = SettingsSectionItemView(
    title = stringResource(Res.string.ecg_analysis).toAnnotatedString(),
    onRequestClick = onOpenEcgAnalysisFiltersSettingsRequest,
    backIcon = { Icon(Icons.Outlined.Science, contentDescription = null) },
)

@Composable
private fun OpenEcgSamplingFrequencySettingsView(
    onOpenEcgSamplingFrequencySettingsRequest: (() -> Unit),
) = SettingsSectionItemView(
    title = stringResource(Res.string.sampling_rate).toAnnotatedString(),
    onRequestClick = onOpenEcgSamplingFrequencySettingsRequest,
    backIcon = { Icon(Icons.Outlined.Speed, contentDescription = null) },
)

/**
 * Public, unlike the other rows, so it can also be placed outside this file.
 */
@Composable
fun OpenPowerGridFrequencySettingsView(
    onOpenPowerGridFrequencySettingsRequest: (() -> Unit),
) = SettingsSectionItemView(
    title = stringResource(Res.string.power_grid_frequency).toAnnotatedString(),
    onRequestClick = onOpenPowerGridFrequencySettingsRequest,
    backIcon = { Icon(Icons.Outlined.MonitorHeart, contentDescription = null) },
)

/**
 * Public as well; the row is titled for automatic connection to the device and opens through the
 * caller's callback.
 */
@Composable
fun OpenBindDeviceSettingsView(
    onOpenBindDeviceSettingsRequest: (() -> Unit),
) = SettingsSectionItemView(
    title = stringResource(Res.string.automatic_connection_to_the_device).toAnnotatedString(),
    onRequestClick = onOpenBindDeviceSettingsRequest,
    backIcon = { Icon(Icons.Outlined.LinkOff, contentDescription = null) },
)

/**
 * The toggle reflects keepAcquisitionBarsVisible exactly as given and reports changes only through
 * the callback, so the caller owns the stored value and must feed the new one back for the switch
 * to move.
 */
@Composable
private fun KeepAcquisitionBarsVisibleSettingsView(
    keepAcquisitionBarsVisible: Boolean,
    onKeepAcquisitionBarsVisibleChanged: (Boolean) -> Unit,
) {
    // Icons use a null contentDescription because the title text beside them already names the
    // item for accessibility services.
    SettingsSectionItemView(
        title = stringResource(Res.string.always_show_acquisition_bars).toAnnotatedString(),
        icon = {
            Icon(imageVector = Icons.Outlined.Info, contentDescription = null)
        },
        description = {
            Text(stringResource(Res.string.always_show_acquisition_bars_description))
        },
        content = { scope, padding ->
            KeepAcquisitionBarsVisibleContent(
                keepAcquisitionBarsVisible = keepAcquisitionBarsVisible,
                onKeepAcquisitionBarsVisibleChanged = onKeepAcquisitionBarsVisibleChanged,
                scope = scope,
                padding = padding,
            )
        }
    )
}

/**
 * Like the acquisition bars item, this holds no state of its own; the caller stores
 * experimentalModeEnabled and must recompose with the updated value.
 */
@Composable
private fun ExperimentalModeSettingsView(
    experimentalModeEnabled: Boolean,
    onExperimentalModeChanged: (Boolean) -> Unit,
) {
    SettingsSectionItemView(
        title = stringResource(Res.string.experimental_mode).toAnnotatedString(),
        icon = {
            Icon(imageVector = Icons.Outlined.Warning, contentDescription = null)
        },
        description = {
            Text(stringResource(Res.string.experimental_mode_description))
        },
        content = { scope, padding ->
            ExperimentalModeContent(
                experimentalModeEnabled = experimentalModeEnabled,
                onExperimentalModeChanged = onExperimentalModeChanged,
                scope = scope,
                padding = padding,
            )
        },
    )
}

@Composable
private fun OpenAdvancedSettingsView(
    onOpenAdvancedSettingsRequest: () -> Unit
) {
    // Navigation items pass onOpenSettingsRequest and no content lambda, so tapping the row opens
    // another screen instead of showing an inline control; the toggle and selector items do the
    // reverse.
    SettingsSectionItemView(
        title = stringResource(Res.string.advanced_settings)
            .toAnnotatedString(),
        onOpenSettingsRequest = onOpenAdvancedSettingsRequest,
        icon = {
            Icon(imageVector = Icons.Outlined.Build, contentDescription = null)
        }
    )
}

@Composable
private fun OpenThemeSettingsView(
    onOpenThemeSettingsRequest: () -> Unit,
) {
    SettingsSectionItemView(
        title = stringResource(Res.string.app_theme).toAnnotatedString(),
        onOpenSettingsRequest = onOpenThemeSettingsRequest,
        icon = {
            Icon(imageVector = Icons.Outlined.Star, contentDescription = null)
        },
    )
}

@Composable
private fun OpenChartsSettingsView(
    onOpenChartsSettingsRequest: () -> Unit,
) {
    SettingsSectionItemView(
        title = stringResource(Res.string.charts).toAnnotatedString(),
        onOpenSettingsRequest = onOpenChartsSettingsRequest,
        icon = {
            Icon(imageVector = Icons.Outlined.Settings, contentDescription = null)
        },
    )
}

/**
 * This is the only entry in the file that is public; every other settings item here is private, so
 * it alone can be placed by screens outside this file.
 */
@Composable
fun OpenAudioSettingsView(
    onOpenAudioSettingsRequest: () -> Unit,
) {
    SettingsSectionItemView(
        title = stringResource(Res.string.audio_settings).toAnnotatedString(),
        onOpenSettingsRequest = onOpenAudioSettingsRequest,
        icon = {
            Icon(imageVector = Icons.Outlined.Notifications, contentDescription = null)
        },
    )
}

@Composable
private fun TemperatureUnitSettingsView(
    useColumn: Boolean,
    selectedTemperatureUnit: TemperatureUnit,
    onSelectedTemperatureUnitChanged: (TemperatureUnit) -> Unit,
) {
    // useColumn is forwarded unchanged, so the caller decides whether the unit choices sit beside
    // the title or stack below it, which matters on narrow screens where a row would crowd the
    // title.
    SettingsSectionItemView(
        title = stringResource(Res.string.temperature_text).toAnnotatedString(),
        useColumn = useColumn,
        icon = {
            Icon(imageVector = Icons.Outlined.Info, contentDescription = null)
        },
        content = { scope, padding ->
            TemperatureUnitContent(
                selectedTemperatureUnit = selectedTemperatureUnit,
                onSelectedTemperatureUnitChanged = onSelectedTemperatureUnitChanged,
                scope = scope,
                padding = padding,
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
    // Same layout rule as the temperature item: the caller passes useColumn, and this view adds no
    // width logic of its own.
    SettingsSectionItemView(
        title = stringResource(Res.string.generate_pdf).toAnnotatedString(),
        useColumn = useColumn,
        icon = {
            Icon(imageVector = Icons.Outlined.Share, contentDescription = null)
        },
        content = { scope, padding ->
            GeneratePdfContent(
                pdfGenerationEngine = pdfGenerationEngine,
                onPdfGenerationEngineChanged = onPdfGenerationEngineChanged,
                scope = scope,
                padding = padding,
            )
        }
    )
}

/**
 * Row that opens the per-species acquisition alarm settings; the arrow icon has no content
 * description because the title already names the action.
 */
@Composable
fun OpenAcquisitionAlarmsBySpeciesSettingsView(
	onOpenAcquisitionAlarmsBySpeciesSettingsRequest: () -> Unit,
) {
	// The title is converted to an annotated string because SettingsSectionItemView takes styled
	// text.
	SettingsSectionItemView(
		title = stringResource(Res.string.alarms).toAnnotatedString(),
		onClick = onOpenAcquisitionAlarmsBySpeciesSettingsRequest,
		trailing = {
			Icon(
				Icons.Default.KeyboardArrowRight,
				contentDescription = null,
			)
		},
	)
}

@Composable
fun DistributionChannel.localizedLabel(): String = when (this) {
	DistributionChannel.PRODUCTION -> stringResource(Res.string.channel_production)
	DistributionChannel.BETA -> stringResource(Res.string.channel_beta)
	DistributionChannel.EXTRA -> stringResource(Res.string.channel_extra)
}

@Composable
fun OpenDistributionChannelSettingsView(
	currentChannel: DistributionChannel?,
	onOpenDistributionChannelSettingsRequest: () -> Unit,
) {
	// Null when no channel is known, so the row then shows only its title and no current-channel
	// line; the label is resolved here because stringResource must be called from composable
	// scope.
	val localizedChannel = currentChannel?.let { stringResource(Res.string.distribution_channel_current, it.localizedLabel()) }
	SettingsSectionItemView(
		title = stringResource(Res.string.distribution_channel).toAnnotatedString(),
		onClick = onOpenDistributionChannelSettingsRequest,
		trailing = {
			Icon(
				Icons.Default.KeyboardArrowRight,
				contentDescription = null,
			)
		},
		content = {
			localizedChannel?.let { Text(it) }
		},
	)
}

/**
 * The AnimatedVisibilityScope receiver is not used in the body; it only limits where this content
 * can be called.
 */
@Composable
private fun AnimatedVisibilityScope.DistributionChannelSettingsContent(
	currentDistributionChannel: DistributionChannel?,
	onOpenDistributionChannelSettingsRequest: () -> Unit,
) {
	OpenDistributionChannelSettingsView(
		currentChannel = currentDistributionChannel,
		onOpenDistributionChannelSettingsRequest = onOpenDistributionChannelSettingsRequest,
	)
}

/**
 * General settings section body: language, theme, charts and temperature unit,
 * followed by the PDF generation engine setting when it is enabled.
 */

@Composable
private fun ColumnScope.SettingsSectionContent(
	selectedLanguage: LanguageOptions,
	onLanguageChanged: (LanguageOptions) -> Unit,
	onOpenThemeSettingsRequest: () -> Unit,
	onOpenChartsSettingsRequest: () -> Unit,
	selectedTemperatureUnit: TemperatureUnit,
	onSelectedTemperatureUnitChanged: (TemperatureUnit) -> Unit,

	showPdfGenerationEngineSetting: Boolean,
	useColumn: Boolean,
	pdfGenerationEngine: PdfGenerationEngine,
	onPdfGenerationEngineChanged: (PdfGenerationEngine) -> Unit,
) {
	// The order below sets the on-screen order of rows, with one divider between each pair.
	LanguageSettingsView(
		useColumn = useColumn,
		selectedLanguage = selectedLanguage,
		onLanguageChanged = onLanguageChanged,
	)
	HorizontalDivider()

	OpenThemeSettingsView(
		onOpenThemeSettingsRequest = onOpenThemeSettingsRequest,
	)
	HorizontalDivider()

	OpenChartsSettingsView(
		onOpenChartsSettingsRequest = onOpenChartsSettingsRequest,
	)
	HorizontalDivider()

	TemperatureUnitSettingsView(
		useColumn = useColumn,
		selectedTemperatureUnit = selectedTemperatureUnit,
		onSelectedTemperatureUnitChanged = onSelectedTemperatureUnitChanged,
	)

	// The divider sits inside the animated block so it appears and disappears with the PDF engine
	// setting; placed outside, a stray divider would be left under the temperature unit row when
	// the setting is hidden.
	AnimatedVisibility(visible = showPdfGenerationEngineSetting) {
		Column {
			HorizontalDivider()
			GeneratePdfSettingsView(
				useColumn = useColumn,
				pdfGenerationEngine = pdfGenerationEngine,
				onPdfGenerationEngineChanged = onPdfGenerationEngineChanged,
			)
		}
	}

}

@Composable
private fun RowOrColumnScope.notificationsSwitch(
    isNotificationsEnabled: Boolean,
    onNotificationsChanged: (Boolean) -> Unit,
    paddingValues: PaddingValues
) {
    // The switch holds no state of its own; it only moves once the caller stores the new value and
    // passes it back as isNotificationsEnabled.
    Switch(
        checked = isNotificationsEnabled,
        onCheckedChange = onNotificationsChanged,
        modifier = Modifier
            .padding(paddingValues)
    )
}

@Composable
private fun RowOrColumnScope.keepAcquisitionBarsVisibleSwitch(
    keepAcquisitionBarsVisible: Boolean,
    onKeepAcquisitionBarsVisibleChanged: (Boolean) -> Unit,
    paddingValues: PaddingValues
) {
    // Same hoisted pattern: onKeepAcquisitionBarsVisibleChanged must feed the value back or the
    // switch stays put.
    Switch(
        checked = keepAcquisitionBarsVisible,
        onCheckedChange = onKeepAcquisitionBarsVisibleChanged,
        modifier = Modifier
            .padding(paddingValues)
    )
}

@Composable
private fun RowOrColumnScope.experimentalModeSwitch(
    experimentalModeEnabled: Boolean,
    onExperimentalModeChanged: (Boolean) -> Unit,
    paddingValues: PaddingValues
) {
    // Same hoisted pattern: the checked state comes only from experimentalModeEnabled.
    Switch(
        checked = experimentalModeEnabled,
        onCheckedChange = onExperimentalModeChanged,
        modifier = Modifier
            .padding(paddingValues)
    )
}

@Composable
private fun RowOrColumnScope.temperatureUnitSettingsContent(
    selectedTemperatureUnit: TemperatureUnit,
    onSelectedTemperatureUnitChanged: (TemperatureUnit) -> Unit,
    paddingValues: PaddingValues
) {
    // TemperatureUnit.entries sets both the button set and their order; a new unit shows up here
    // automatically.
    SettingsSingleChoiceSegmentedButtonsView(
        items = TemperatureUnit.entries,
        value = selectedTemperatureUnit,
        getItemLabel = { unit -> unit.displayLabel() },
        onSelectedItemChanged = onSelectedTemperatureUnitChanged,
    )
}

@Composable
private fun RowOrColumnScope.generatePdfSettingsContent(
    pdfGenerationEngine: PdfGenerationEngine,
    onPdfGenerationEngineChanged: (PdfGenerationEngine) -> Unit,
    paddingValues: PaddingValues
) {
    // Buttons appear in the enum's declaration order, so reordering PdfGenerationEngine entries
    // reorders this control.
    SettingsSingleChoiceSegmentedButtonsView(
        items = PdfGenerationEngine.entries,
        value = pdfGenerationEngine,
        getItemLabel = { choice ->
            when (choice) {
                // The when has no else branch, so adding a PdfGenerationEngine entry stops
                // compilation here until it gets its own label.
                PdfGenerationEngine.SERVER -> stringResource(Res.string.pdf_engine_server)
                PdfGenerationEngine.LOCALLY -> stringResource(Res.string.pdf_engine_local)
            }
        },
        onSelectedItemChanged = onPdfGenerationEngineChanged,
    )
}

@Composable
private fun ColumnScope.distributionChannelSubtitle(
    subtitle: String?
) {
    // A null subtitle emits nothing at all, including the padding, so the item keeps no empty gap
    // below it.
    if (subtitle != null) {
        SettingsItemDescriptionView(
            subtitle,
            Modifier
                .fillMaxWidth()
                .padding(start = 32.dp, bottom = 4.dp),
        )
    }
}
