/*
 * Assembles the settings screen from nested composable builders: a lazy list of titled sections
 * whose bodies are item rows separated by dividers. settingsViewContent takes the width offered by
 * its constraints and writes it into caller-owned state. It then hands a remembered list builder
 * to a LazyColumn, with a vertical scrollbar layered over the list. Section builders pass the
 * caller's current values and change callbacks down to the item views unchanged, so each setting
 * value and handler comes in from above and no setting value is stored here.
 * settingsSectionLazyItem puts a section body in a full-width card under an optional animated
 * title, and SettingsSectionItemView is the shared item layout that sets an entry out as a row or
 * a stacked column depending on useColumn.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.views.HorizontalOrVerticalAlignment
import vet.inpulse.app.shared.views.RowOrColumn
import vet.inpulse.app.shared.views.RowOrColumnScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import vet.inpulse.app.channel.DistributionChannel
import vet.inpulse.app.shared.data.LanguageOptions
import vet.inpulse.app.shared.preferences.subTypes.PdfGenerationEngine
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.remember
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.material3.TextButton
import androidx.compose.ui.platform.LocalUriHandler
import vet.inpulse.app.IOSAppSettingsUri
import vet.inpulse.app.shared.views.SettingsSingleChoiceSegmentedButtonsView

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
    // Like the experimental and advanced sections, the general section is built without a header
    // argument; useColumn is passed on as the State object rather than its value, so the flag is
    // read further down where it is used.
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
    // Header titles here are fixed English string literals, so they stay the same whatever
    // language is selected.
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
    // Without permission the whole experimental section, including the distribution channel entry,
    // is left out of the list, whatever experimentalModeEnabled holds.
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
    // NativePlatform.current is checked each time this builder runs; on iOS the advanced section
    // is not added at all rather than hidden, so the list ends with the devices or experimental
    // section.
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
 * Lays out the four analysis entries in a fixed order with a divider between neighbours and none
 * after the last, so four entries get three dividers. Each entry receives only its open callback
 * and leaves the navigation to the caller.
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
 * Five navigation entries followed by the keep-bars-visible toggle, divided the same way, so six
 * entries get five dividers. The toggle is the only entry here that takes a current value, and it
 * reports changes through onKeepAcquisitionBarsVisibleChanged without storing them.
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
 * Declared on ColumnScope so the AnimatedVisibility below resolves to the column variant, whose
 * default transition fades and expands or shrinks vertically. The experimental mode toggle is
 * always shown, while the distribution channel entry animates in and out with
 * showDistributionChannelSettings, a flag passed separately from experimentalModeEnabled and not
 * derived from it here.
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
    AnimatedVisibility(visible = showDistributionChannelSettings) {
        distributionChannelContent(
            currentDistributionChannel = currentDistributionChannel,
            onOpenDistributionChannelSettingsRequest = onOpenDistributionChannelSettingsRequest,
        )
    }
}

/**
 * Holds only the entry that opens advanced settings; settingsLazyContent adds this whole section
 * only when the platform is not iOS.
 */
@Composable
private fun advancedSettingsSection(
    onOpenAdvancedSettingsRequest: () -> Unit,
) {
    OpenAdvancedSettingsView(onOpenAdvancedSettingsRequest)
}

/**
 * Alias over the state's value: reading it inside a composable subscribes that scope to width
 * changes, and assigning it writes the underlying state.
 */
private var MutableState<Dp>.viewWidth: Dp
    get() = value
    set(width) {
        value = width
    }

/**
 * Read-only alias for the flag; reading it inside a composable registers that scope as a reader,
 * so flipping the value recomposes the places where it is read.
 */
private val State<Boolean>.useColumn: Boolean
    get() = value

/**
 * Runs inside BoxWithConstraints, whose content is composed against the incoming constraints, so
 * maxWidth is the width offered to the settings screen. The list content is built once per set of
 * inputs and given to a LazyColumn that fills the box, with the scrollbar drawn over its end edge.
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
    // Writes the offered width into caller-owned state on every run, so code reading viewWidth
    // elsewhere sees the latest constraint, e.g. 600.dp after the offered width grows from 400.dp.
    viewWidth.value = maxWidth

    // Keyed on every value the builder captures, so the LazyColumn receives the same lambda
    // instance across recompositions until one of them changes, instead of a new lambda on every
    // pass. useColumn is keyed as the State object, so flipping its value does not rebuild the
    // lambda. lazyListState, rememberAdapterScroll and viewWidth are not captured and are
    // therefore not keys.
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
            // this is the LazyListScope receiver of the builder lambda, passed on explicitly as
            // lazyScope.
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


    // lazyListState comes from the caller, so the scroll position is kept when this block
    // recomposes.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = lazyListState,
        content = content
    )

    // Declared after the LazyColumn, so the box draws it on top of the list, centred vertically on
    // the end edge (the right edge in left-to-right layouts).
    InpScrollbarView(
        rememberAdapterScroll,
        modifier = Modifier.align(Alignment.CenterEnd),
        isVertical = true,
    )
}

/**
 * Passes every argument to SettingsView by name without changing any of them or adding logic;
 * currentDistributionChannel stays nullable on the way through.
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
 * Places an optional section title in a full-width row, indented 16.dp from the start and centred
 * vertically. The title lambda gets the row scope and a colour, onSurface from the current theme
 * at 60% alpha, so titles render muted next to body text. With a null title the row is still
 * placed but holds no children.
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
        title?.invoke(this, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
    }
}

// This file shows part of the SettingsViewKt class: the private composable
// lambdas that build the section and item layouts of the settings screen.
// Members used here but declared elsewhere in the class:
//   fun SettingsSectionTitleTextView_iJQMabo(title: String, titleColor: Long)
//   private fun settingsSectionTitleContent(title: (@Composable AnimatedVisibilityScope.() -> Unit)?, scope: AnimatedVisibilityScope)
@Composable
private fun settingsSectionCardContent(
    content: @Composable ColumnScope.() -> Unit,
) = Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    // The section body composes in a column that spans the card width, aligned to the top and
    // start, and this column adds no spacing of its own between children.
    content()
}

/**
 * Stacks an optional title above a full-width card holding the section body, with 8.dp of padding
 * above and below and 8.dp between the title and the card. The LazyItemScope receiver means it can
 * only be called from a lazy list item.
 */
@Composable
private fun LazyItemScope.settingsSectionLazyItem(
    title: (@Composable AnimatedVisibilityScope.() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) = Column(
    modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 8.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
) {
    // Inside the Column this resolves to the column variant, so a title appearing or disappearing
    // expands or shrinks vertically; the AnimatedVisibilityScope is handed to the title content so
    // the title can take part in that transition.
    AnimatedVisibility(title != null) {
        settingsSectionTitleContent(title, this)
    }
    // extraLarge is the theme's largest rounded-corner shape, applied to the whole section card.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
    ) {
        settingsSectionCardContent(content)
    }
}

/**
 * Reserves a fixed 24.dp square aligned to the top start for an item icon; a null icon still
 * leaves the empty square, which keeps the space taken the same whether or not an icon is given.
 */
@Composable
private fun AnimatedVisibilityScope.settingsSectionItemIcon(
    icon: (@Composable BoxScope.() -> Unit)?,
) = Box(
    modifier = Modifier.size(24.dp),
    contentAlignment = Alignment.TopStart
) {
    icon?.invoke(this)
}

/**
 * Public layout for one setting: an optional icon, the title and an optional trailing icon on one
 * line, then the caller's control, then an optional support panel below. With useColumn false the
 * title line and the control share one row; with true they stack. content receives the padding to
 * apply, and the indent takes effect only where the control applies it.
 */
@Composable
public fun SettingsSectionItemView(
    modifier: Modifier = Modifier,
    title: AnnotatedString,
    useColumn: Boolean = false,
    onClick: (() -> Unit)? = null,
    icon: (@Composable (AnimatedVisibilityScope.() -> Unit))? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    supportPanel: (@Composable (ColumnScope.() -> Unit))? = null,
    content: @Composable (RowOrColumnScope.(PaddingValues) -> Unit),
) {
    // The clickable modifier, with its ripple and click semantics, is added only when onClick is
    // given, so items without it are not clickable as a whole; when present, the click area also
    // covers the support panel.
    Column(
        modifier = if (onClick != null) modifier.clickable(onClick = onClick) else modifier,
    ) {
        RowOrColumn(useColumn) {
            // In row mode the title line takes weight 1f and shares the width with the control; in
            // column mode it spans the full width above the control.
            val rowSemanticModifier = if (useColumn) {
                Modifier
                    .fillMaxWidth()
            } else {
                Modifier
                    .weight(1f)
            }
            // requiredHeightIn keeps the line at least 48.dp tall even when the parent offers
            // less, the usual minimum touch target; children are spaced 8.dp apart and centred
            // vertically.
            Row(
                modifier = rowSemanticModifier
                    .then(
                        Modifier
                            .requiredHeightIn(
                                min = 48.dp,
                            ),
                    ),
                horizontalArrangement = Arrangement.spacedBy(
                    8.dp,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Inside the Row this resolves to the row variant, so the icon slot expands or
                // shrinks horizontally, and the icon content receives the AnimatedVisibilityScope
                // as its receiver; with a null icon the slot stays hidden.
                AnimatedVisibility(icon != null) {
                    icon?.invoke(this)
                }

                // weight(1f) gives the title all the width left after the icon and trailing icon,
                // so long titles wrap instead of pushing the trailing icon off the line.
                Text(
                    modifier = Modifier.weight(1f),
                    text = title,
                    style = MaterialTheme.typography.bodyMedium,
                )

                // The box is emitted only for a non-null trailing icon, so no 8.dp gap appears
                // after the title when there is none.
                if (trailingIcon != null) {
                    Box(
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        trailingIcon()
                    }
                }
            }

            // Content is indented under the title when stacked in a column
            content(
                PaddingValues(
                    start = if (useColumn) 32.dp else 0.dp,
                    top = 0.dp,
                    end = 0.dp,
                    bottom = 0.dp,
                ),
            )
        }
        // The support panel composes in the outer column below the row or column and receives that
        // ColumnScope; paddingValues does not apply to it.
        supportPanel?.invoke(this)
    }
}

/**
 * Language item whose control depends on the platform: a segmented selector on desktop and
 * Android, or a button that opens the system settings on iOS. Picking a language only calls
 * onLanguageChanged, and the highlighted choice follows selectedLanguage as it is passed back in.
 */
@Composable
public fun LanguageSettingsView(
    modifier: Modifier,
    selectedLanguage: LanguageOptions,
    onLanguageChanged: (LanguageOptions) -> Unit,
) {
    SettingsSectionItemView(
        modifier = modifier,
        title = AnnotatedString("Language"),
        content = { paddingValues ->
            when (NativePlatform.current) {
                is KotlinPlatform.Desktop, KotlinPlatform.Android -> {
                    // Offers every LanguageOptions entry in declaration order, labelled by
                    // displayText. Desktop is matched by type and Android by equality.
                    // paddingValues is not passed to these buttons.
                    SettingsSingleChoiceSegmentedButtonsView(
                        items = LanguageOptions.entries,
                        value = selectedLanguage,
                        getItemLabel = { it.displayText },
                        onSelectedItemChanged = onLanguageChanged,
                    )
                }

                KotlinPlatform.Ios -> {
                    // The app language is changed in the iOS system settings
                    val localUriHandler = LocalUriHandler.current
                    // useColumn is not passed, so it defaults to false and paddingValues has a
                    // start of 0.dp, leaving the button unindented. LocalUriHandler is read during
                    // composition, and IOSAppSettingsUri is handed to it only when the button is
                    // clicked.
                    TextButton(
                        modifier = Modifier
                            .padding(paddingValues),
                        onClick = {
                            localUriHandler.openUri(
                                IOSAppSettingsUri,
                            )
                        },
                    ) { Text(text = "iOS App Settings") }
                }
            }
        },
    )
}
