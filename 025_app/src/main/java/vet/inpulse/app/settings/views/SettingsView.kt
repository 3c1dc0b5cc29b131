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
    val rememberAdapterScroll = lazyListState.inpRememberLazyListScrollbarAdapter()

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
