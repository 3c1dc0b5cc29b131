package vet.inpulse.app.settings.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import vet.inpulse.app.channel.DistributionChannel
import vet.inpulse.app.shared.data.LanguageOptions
import vet.inpulse.app.shared.preferences.subTypes.PdfGenerationEngine
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit

/**
 * Body of the settings screen inside a BoxWithConstraints: records the available width, builds the
 * lazy list of setting items and overlays a vertical scrollbar. useColumn is passed on as State
 * rather than read here, so a change in layout mode does not by itself recompose this function.
 */
@Composable
private fun BoxWithConstraintsScope.settingsViewContent(
    lazyListState: LazyListState,
    useColumn: State<Boolean>,
    selectedLanguage: LanguageOptions,
    onLanguageChanged: (LanguageOptions) -> Unit,
    onOpenThemeSettingsRequest: () -> Unit,
    onOpenChartsSettingsRequest: () -> Unit,
    selectedTemperatureUnit: TemperatureUnit,
    onSelectedTemperatureUnitChanged: (TemperatureUnit) -> Unit,
    showPdfGenerationEngineSetting: Boolean,
    pdfGenerationEngine: PdfGenerationEngine,
    onPdfGenerationEngineChanged: (PdfGenerationEngine) -> Unit,
    onOpenPhraseBankRequest: () -> Unit,
    onOpenLeadsDisplayPatternSettingsRequest: () -> Unit,
    onOpenEcgAnalysisFiltersSettingsRequest: () -> Unit,
    onOpenEcgAnalysisSettingsRequest: () -> Unit,
    onOpenAcquisitionAlarmsBySpeciesSettingsRequest: () -> Unit,
    onOpenAudioSettingsRequest: () -> Unit,
    onOpenEcgSamplingFrequencySettingsRequest: () -> Unit,
    onOpenPowerGridFrequencySettingsRequest: () -> Unit,
    onOpenBindDeviceSettingsRequest: () -> Unit,
    keepAcquisitionBarsVisible: Boolean,
    onKeepAcquisitionBarsVisibleChanged: (Boolean) -> Unit,
    userCanEnabledExperimentalMode: Boolean,
    experimentalModeEnabled: Boolean,
    onExperimentalModeChanged: (Boolean) -> Unit,
    showDistributionChannelSettings: Boolean,
    currentDistributionChannel: DistributionChannel?,
    onOpenDistributionChannelSettingsRequest: () -> Unit,
    onOpenAdvancedSettingsRequest: () -> Unit,
    rememberAdapterScroll: InpVerticalScrollBar,
    viewWidth: MutableState<Dp>,
) {
    // Writing maxWidth into the caller's state on every composition publishes the measured width
    // of this box. Because this is a state write during composition, anything reading viewWidth in
    // the same scope recomposes again once the width differs.
    viewWidth.value = maxWidth

    // The lambda handed to LazyColumn is remembered so that its identity changes only when one of
    // these keys changes, which lets LazyColumn skip recomposing its items when the enclosing
    // BoxWithConstraints recomposes for size alone. Every value the lambda reads must appear as a
    // key; leaving one out freezes the list on a stale value or callback.
    val content: LazyListScope.() -> Unit = remember(
        useColumn,
        selectedLanguage,
        onLanguageChanged,
        onOpenThemeSettingsRequest,
        onOpenChartsSettingsRequest,
        selectedTemperatureUnit,
        onSelectedTemperatureUnitChanged,
        showPdfGenerationEngineSetting,
        pdfGenerationEngine,
        onPdfGenerationEngineChanged,
        onOpenPhraseBankRequest,
        onOpenLeadsDisplayPatternSettingsRequest,
        onOpenEcgAnalysisFiltersSettingsRequest,
        onOpenEcgAnalysisSettingsRequest,
        onOpenAcquisitionAlarmsBySpeciesSettingsRequest,
        onOpenAudioSettingsRequest,
        onOpenEcgSamplingFrequencySettingsRequest,
        onOpenPowerGridFrequencySettingsRequest,
        onOpenBindDeviceSettingsRequest,
        keepAcquisitionBarsVisible,
        onKeepAcquisitionBarsVisibleChanged,
        userCanEnabledExperimentalMode,
        experimentalModeEnabled,
        onExperimentalModeChanged,
        showDistributionChannelSettings,
        currentDistributionChannel,
        onOpenDistributionChannelSettingsRequest,
        onOpenAdvancedSettingsRequest,
    ) {
        {
            // lazyScope is passed explicitly as the LazyListScope receiver, so settingsViewItems
            // adds its items to this LazyColumn instead of needing to be an extension on the
            // scope.
            settingsViewItems(
                userCanEnabledExperimentalMode = userCanEnabledExperimentalMode,
                selectedLanguage = selectedLanguage,
                onLanguageChanged = onLanguageChanged,
                onOpenThemeSettingsRequest = onOpenThemeSettingsRequest,
                onOpenChartsSettingsRequest = onOpenChartsSettingsRequest,
                selectedTemperatureUnit = selectedTemperatureUnit,
                onSelectedTemperatureUnitChanged = onSelectedTemperatureUnitChanged,
                showPdfGenerationEngineSetting = showPdfGenerationEngineSetting,
                useColumn = useColumn,
                pdfGenerationEngine = pdfGenerationEngine,
                onPdfGenerationEngineChanged = onPdfGenerationEngineChanged,
                onOpenPhraseBankRequest = onOpenPhraseBankRequest,
                onOpenLeadsDisplayPatternSettingsRequest = onOpenLeadsDisplayPatternSettingsRequest,
                onOpenEcgAnalysisFiltersSettingsRequest = onOpenEcgAnalysisFiltersSettingsRequest,
                onOpenEcgAnalysisSettingsRequest = onOpenEcgAnalysisSettingsRequest,
                onOpenAcquisitionAlarmsBySpeciesSettingsRequest = onOpenAcquisitionAlarmsBySpeciesSettingsRequest,
                onOpenAudioSettingsRequest = onOpenAudioSettingsRequest,
                onOpenEcgSamplingFrequencySettingsRequest = onOpenEcgSamplingFrequencySettingsRequest,
                onOpenPowerGridFrequencySettingsRequest = onOpenPowerGridFrequencySettingsRequest,
                onOpenBindDeviceSettingsRequest = onOpenBindDeviceSettingsRequest,
                keepAcquisitionBarsVisible = keepAcquisitionBarsVisible,
                onKeepAcquisitionBarsVisibleChanged = onKeepAcquisitionBarsVisibleChanged,
                experimentalModeEnabled = experimentalModeEnabled,
                onExperimentalModeChanged = onExperimentalModeChanged,
                showDistributionChannelSettings = showDistributionChannelSettings,
                currentDistributionChannel = currentDistributionChannel,
                onOpenDistributionChannelSettingsRequest = onOpenDistributionChannelSettingsRequest,
                onOpenAdvancedSettingsRequest = onOpenAdvancedSettingsRequest,
                lazyScope = this
            )
        }
    }


    // The list fills the whole box and shares lazyListState with the scrollbar through
    // rememberAdapterScroll, so the scrollbar drawn afterwards tracks this list's position.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = lazyListState,
        content = content
    )

    // Declared after LazyColumn so it is drawn on top of the list at the right edge; alwaysVisible
    // keeps it shown even while the list is idle.
    InpScrollbarView(
        rememberAdapterScroll,
        modifier = Modifier.align(Alignment.CenterEnd),
        alwaysVisible = true,
    )
}

/**
 * Passes every argument straight to SettingsView with the same names, adding no logic; a parameter
 * added to SettingsView must be threaded through here as well.
 */
@Composable
private fun forwardSettingsView(
    modifier: Modifier,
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
    SettingsView(
        modifier = modifier,
        userCanEnabledExperimentalMode = userCanEnabledExperimentalMode,
        selectedLanguage = selectedLanguage,
        experimentalModeEnabled = experimentalModeEnabled,
        keepAcquisitionBarsVisible = keepAcquisitionBarsVisible,
        selectedTemperatureUnit = selectedTemperatureUnit,
        pdfGenerationEngine = pdfGenerationEngine,
        showPdfGenerationEngineSetting = showPdfGenerationEngineSetting,
        currentDistributionChannel = currentDistributionChannel,
        showDistributionChannelSettings = showDistributionChannelSettings,
        onOpenEcgSamplingFrequencySettingsRequest = onOpenEcgSamplingFrequencySettingsRequest,
        onOpenPowerGridFrequencySettingsRequest = onOpenPowerGridFrequencySettingsRequest,
        onOpenBindDeviceSettingsRequest = onOpenBindDeviceSettingsRequest,
        onLanguageChanged = onLanguageChanged,
        onOpenThemeSettingsRequest = onOpenThemeSettingsRequest,
        onOpenLeadsDisplayPatternSettingsRequest = onOpenLeadsDisplayPatternSettingsRequest,
        onOpenEcgAnalysisFiltersSettingsRequest = onOpenEcgAnalysisFiltersSettingsRequest,
        onOpenEcgAnalysisSettingsRequest = onOpenEcgAnalysisSettingsRequest,
        onOpenPhraseBankRequest = onOpenPhraseBankRequest,
        onExperimentalModeChanged = onExperimentalModeChanged,
        onKeepAcquisitionBarsVisibleChanged = onKeepAcquisitionBarsVisibleChanged,
        onOpenChartsSettingsRequest = onOpenChartsSettingsRequest,
        onOpenAudioSettingsRequest = onOpenAudioSettingsRequest,
        onOpenAcquisitionAlarmsBySpeciesSettingsRequest = onOpenAcquisitionAlarmsBySpeciesSettingsRequest,
        onSelectedTemperatureUnitChanged = onSelectedTemperatureUnitChanged,
        onPdfGenerationEngineChanged = onPdfGenerationEngineChanged,
        onOpenDistributionChannelSettingsRequest = onOpenDistributionChannelSettingsRequest,
        onOpenAdvancedSettingsRequest = onOpenAdvancedSettingsRequest,
    )
}
/**
 * Header row for a settings section, indented 16 dp from the start edge and centred vertically.
 * When title is null the row is still laid out but stays empty.
 */
@Composable
private fun settingsSectionContent(
    title: @Composable (RowScope.(Color) -> Unit)?,
    animatedVisibilityScope: AnimatedVisibilityScope,
) {

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title slot receives the row scope and a text colour of onSurface at 60 % opacity, so
        // headers read as secondary to the setting rows below them.
        title?.invoke(this, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
    }
}
