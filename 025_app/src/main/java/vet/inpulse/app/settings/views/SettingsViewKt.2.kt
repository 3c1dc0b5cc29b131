package vet.inpulse.app.settings.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import vet.inpulse.app.channel.DistributionChannel
import vet.inpulse.app.shared.data.LanguageOptions
import vet.inpulse.app.shared.preferences.subTypes.PdfGenerationEngine
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

// Builds the sections of the settings list. The experimental section is shown only to
// users allowed to enable experimental mode, and the advanced section is hidden on iOS.
private fun LazyListScope.settingsLazyContent(
    userCanEnabledExperimentalMode: Boolean,
    experimentalModeEnabled: Boolean,
    onOpenThemeSettingsRequest: () -> Unit,
    onOpenChartsSettingsRequest: () -> Unit,
    onOpenPhraseBankRequest: () -> Unit,
    onOpenLeadsDisplayPatternSettingsRequest: () -> Unit,
    onOpenEcgAnalysisSettingsRequest: () -> Unit,
    onOpenAdvancedSettingsRequest: () -> Unit,
    selectedLanguage: LanguageOptions,
    onLanguageChanged: (LanguageOptions) -> Unit,
    currentDistributionChannel: DistributionChannel,
    onOpenDistributionChannelSettingsRequest: () -> Unit,
    onExperimentalModeChanged: (Boolean) -> Unit,
    showDistributionChannelSettings: Boolean,
    onOpenEcgAnalysisFiltersSettingsRequest: () -> Unit,
    onOpenPowerGridFrequencySettingsRequest: () -> Unit,
    selectedTemperatureUnit: TemperatureUnit,
    onSelectedTemperatureUnitChanged: (TemperatureUnit) -> Unit,
    onOpenAudioSettingsRequest: () -> Unit,
    keepAcquisitionBarsVisible: Boolean,
    onKeepAcquisitionBarsVisibleChanged: (Boolean) -> Unit,
    onOpenAcquisitionAlarmsBySpeciesSettingsRequest: () -> Unit,
    showPdfGenerationEngineSetting: Boolean,
    useColumn: State<Boolean>,
    pdfGenerationEngine: PdfGenerationEngine,
    onPdfGenerationEngineChanged: (PdfGenerationEngine) -> Unit,
    onOpenEcgSamplingFrequencySettingsRequest: () -> Unit,
    onOpenBindDeviceSettingsRequest: () -> Unit,
) {
    // The general section has no header, so it reads as the top of the list. The other sections
    // carry text headers.
    SettingsSectionView {
        generalSettingsSection(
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
        )
    }
    // Section titles are literal strings here and are not translated with the selected language.
    SettingsSectionView(
        header = {
            HeaderSettingTitle(text = "Analysis")
        }
    ) {
        analysisSettingsSection(
            onOpenPhraseBankRequest = onOpenPhraseBankRequest,
            onOpenLeadsDisplayPatternSettingsRequest = onOpenLeadsDisplayPatternSettingsRequest,
            onOpenEcgAnalysisFiltersSettingsRequest = onOpenEcgAnalysisFiltersSettingsRequest,
            onOpenEcgAnalysisSettingsRequest = onOpenEcgAnalysisSettingsRequest,
        )
    }
    SettingsSectionView(
        header = {
            HeaderSettingTitle(text = "Devices")
        }
    ) {
        deviceSettingsSection(
            onOpenAcquisitionAlarmsBySpeciesSettingsRequest = onOpenAcquisitionAlarmsBySpeciesSettingsRequest,
            onOpenAudioSettingsRequest = onOpenAudioSettingsRequest,
            onOpenEcgSamplingFrequencySettingsRequest = onOpenEcgSamplingFrequencySettingsRequest,
            onOpenPowerGridFrequencySettingsRequest = onOpenPowerGridFrequencySettingsRequest,
            onOpenBindDeviceSettingsRequest = onOpenBindDeviceSettingsRequest,
            keepAcquisitionBarsVisible = keepAcquisitionBarsVisible,
            onKeepAcquisitionBarsVisibleChanged = onKeepAcquisitionBarsVisibleChanged,
        )
    }
    // The experimental section depends only on whether the user may enable experimental mode.
    // Whether the mode is currently on does not hide it, so users who may enable it can always
    // switch it back off.
    if (userCanEnabledExperimentalMode) {
        SettingsSectionView {
            experimentalSettingsSection(
                experimentalModeEnabled = experimentalModeEnabled,
                onExperimentalModeChanged = onExperimentalModeChanged,
                showDistributionChannelSettings = showDistributionChannelSettings,
                currentDistributionChannel = currentDistributionChannel,
                onOpenDistributionChannelSettingsRequest = onOpenDistributionChannelSettingsRequest
            )
        }
    }
    // The platform is checked each time the list content is built. On iOS the advanced section is
    // never added, so its callback is never invoked there.
    val isIOSPlatform = NativePlatform.current == KotlinPlatform.Ios
    if (isIOSPlatform.not()) {
        SettingsSectionView {
            advancedSettingsSection(
                onOpenAdvancedSettingsRequest = onOpenAdvancedSettingsRequest
            )
        }
    }
}

/**
 * Rows appear in call order, with a divider only between neighbours and none after the last. Keep
 * that pattern when adding or reordering rows.
 */
@Composable
private fun analysisSettingsSection(
    onOpenPhraseBankRequest: () -> Unit,
    onOpenLeadsDisplayPatternSettingsRequest: () -> Unit,
    onOpenEcgAnalysisFiltersSettingsRequest: () -> Unit,
    onOpenEcgAnalysisSettingsRequest: () -> Unit,
) {
    OpenPhraseBankSettingsView(onOpenPhraseBankRequest)
    HorizontalDivider()
    OpenLeadsDisplayPatternSettingsView(onOpenLeadsDisplayPatternSettingsRequest)
    HorizontalDivider()
    OpenEcgAnalysisFiltersSettingsView(onOpenEcgAnalysisFiltersSettingsRequest)
    HorizontalDivider()
    OpenEcgAnalysisSettingsView(onOpenEcgAnalysisSettingsRequest)
}

/**
 * Navigation rows come first and the keep-bars-visible toggle comes last. The toggle shows the
 * value passed in and reports changes through the callback. It holds no state of its own.
 */
@Composable
private fun deviceSettingsSection(
    onOpenAcquisitionAlarmsBySpeciesSettingsRequest: () -> Unit,
    onOpenAudioSettingsRequest: () -> Unit,
    onOpenEcgSamplingFrequencySettingsRequest: () -> Unit,
    onOpenPowerGridFrequencySettingsRequest: () -> Unit,
    onOpenBindDeviceSettingsRequest: () -> Unit,
    keepAcquisitionBarsVisible: Boolean,
    onKeepAcquisitionBarsVisibleChanged: (Boolean) -> Unit,
) {
    OpenAcquisitionAlarmsBySpeciesSettingsView(onOpenAcquisitionAlarmsBySpeciesSettingsRequest)
    HorizontalDivider()
    OpenAudioSettingsView(onOpenAudioSettingsRequest)
    HorizontalDivider()
    OpenEcgSamplingFrequencySettingsView(onOpenEcgSamplingFrequencySettingsRequest)
    HorizontalDivider()
    OpenPowerGridFrequencySettingsView(onOpenPowerGridFrequencySettingsRequest)
    HorizontalDivider()
    OpenBindDeviceSettingsView(onOpenBindDeviceSettingsRequest)
    HorizontalDivider()
    KeepAcquisitionBarsVisibleSettingsView(keepAcquisitionBarsVisible, onKeepAcquisitionBarsVisibleChanged)
}

/**
 * The ColumnScope receiver selects the ColumnScope overload of AnimatedVisibility, whose default
 * enter and exit transitions expand and shrink vertically to fit a stacked list.
 */
@Composable
private fun ColumnScope.experimentalSettingsSection(
    experimentalModeEnabled: Boolean,
    onExperimentalModeChanged: (Boolean) -> Unit,
    showDistributionChannelSettings: Boolean,
    currentDistributionChannel: DistributionChannel,
    onOpenDistributionChannelSettingsRequest: () -> Unit,
) {
    ExperimentalModeSettingsView(experimentalModeEnabled, onExperimentalModeChanged)
    // The distribution channel row follows showDistributionChannelSettings alone, not
    // experimentalModeEnabled. Callers that want the row tied to the mode must work that into the
    // flag they pass. Toggling the flag animates the row in or out instead of making it jump.
    AnimatedVisibility(visible = showDistributionChannelSettings) {
        distributionChannelContent(
            currentDistributionChannel = currentDistributionChannel,
            onOpenDistributionChannelSettingsRequest = onOpenDistributionChannelSettingsRequest,
        )
    }
}

@Composable
private fun advancedSettingsSection(
    onOpenAdvancedSettingsRequest: () -> Unit,
) {
    OpenAdvancedSettingsView(onOpenAdvancedSettingsRequest)
}

/**
 * This property reads and writes the backing state directly. Assigning a width therefore
 * recomposes every composable that read it.
 */
private var MutableState<Dp>.viewWidth: Dp
    get() = value
    set(width) {
        value = width
    }

/**
 * Reading this property reads the state's value. Reading it during composition subscribes that
 * scope to changes in the layout choice.
 */
private val State<Boolean>.useColumn: Boolean
    get() = value
