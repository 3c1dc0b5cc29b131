/*
 * Builds the settings screen as a scrolling list of card sections. Each section holds rows that
 * either open a detail screen through a callback or change a value in place. SettingsView keeps no
 * setting values of its own: it receives current values and callbacks from its caller and hands
 * them to the private row composables. Every row goes through SettingsSectionItemView, which
 * switches between side-by-side and stacked layouts based on the measured width.
 * SettingsSectionView adds one lazy item per call, so sections appear in the order SettingsView
 * calls it.
 */
package vet.inpulse.app.settings.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.ElectricBolt
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.FormatQuote
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.acquisition
import zalnenex.app.generated.resources.app_theme
import zalnenex.app.generated.resources.alarms
import zalnenex.app.generated.resources.charts
import zalnenex.app.generated.resources.ecg_analysis
import zalnenex.app.generated.resources.experimental_mode
import zalnenex.app.generated.resources.experimental_mode_description
import zalnenex.app.generated.resources.filters_text
import zalnenex.app.generated.resources.leads_display_pattern
import zalnenex.app.generated.resources.notifications_description
import zalnenex.app.generated.resources.notifications_text
import zalnenex.app.generated.resources.open_settings
import zalnenex.app.generated.resources.phrase_bank
import zalnenex.app.generated.resources.power_grid_frequency
import zalnenex.app.generated.resources.sampling_rate
import zalnenex.app.generated.resources.select_a_language
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.IOSAppSettingsUri
import vet.inpulse.app.shared.data.LanguageOptions
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.HorizontalOrVerticalAlignment
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.RowOrColumn
import vet.inpulse.app.shared.views.RowOrColumnScope
import vet.inpulse.app.shared.views.SettingsSingleChoiceSegmentedButtonsView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * Renders the settings list with a scrollbar over it. The section and row order is fixed here;
 * only selectedLanguage, experimentalModeEnabled, userCanEnabledExperimentalMode and the callbacks
 * change what is shown or what a tap does.
 */
@Composable
fun SettingsView(
    modifier: Modifier = Modifier,
    userCanEnabledExperimentalMode: Boolean = true,
    selectedLanguage: LanguageOptions,
    experimentalModeEnabled: Boolean,
    onOpenEcgSamplingFrequencySettingsRequest: () -> Unit,
    onOpenPowerGridFrequencySettingsRequest: () -> Unit,
    onLanguageChanged: (LanguageOptions) -> Unit,
    onOpenThemeSettingsRequest: () -> Unit,
    onOpenLeadsDisplayPatternSettingsRequest: () -> Unit,
    onOpenEcgAnalysisFiltersSettingsRequest: () -> Unit,
    onOpenEcgAnalysisSettingsRequest: () -> Unit,
    onOpenPhraseBankRequest: () -> Unit,
    onExperimentalModeChanged: (Boolean) -> Unit,
    onOpenChartsSettingsRequest: () -> Unit,
    onOpenAcquisitionAlarmsBySpeciesSettingsRequest: () -> Unit,
) {

    // Starts at 0.dp, which makes useColumn true until BoxWithConstraints writes the measured
    // width below.
    var viewWidth by remember { mutableStateOf(0.dp) }
    // Narrow layouts stack an item's title above its control
    val useColumn by remember(viewWidth) { derivedStateOf { viewWidth < 550.dp } }

    // One list state feeds both the LazyColumn and the scrollbar adapter, which keeps the
    // scrollbar in step with the list's scroll position.
    val lazyListState = rememberLazyListState()
    val rememberAdapterScroll = inpRememberLazyListScrollbarAdapter(lazyListState)

    // BoxWithConstraints supplies maxWidth for the width check and lets the scrollbar sit over the
    // list in the same box.
    BoxWithConstraints(modifier = modifier) {

        // Writes the incoming maximum width each time this content runs. For example, 400.dp makes
        // useColumn true (stacked rows), while 550.dp or 600.dp makes it false because the check
        // is a strict less-than.
        viewWidth = maxWidth

        LazyColumn(
            state = lazyListState,
            modifier = Modifier.fillMaxSize()
        ) {

            // This section passes no title lambda, so SettingsSectionView shows no header row. The
            // HorizontalDivider calls between rows draw separators inside the card.
            SettingsSectionView {

                // Only the language row receives useColumn; every other row keeps the default
                // false and always lays out side by side.
                LanguageSettingsView(useColumn, selectedLanguage, onLanguageChanged)

                HorizontalDivider()

                OpenThemeSettingsView(onOpenThemeSettingsRequest)

                HorizontalDivider()

                OpenChartsSettingsView(onOpenChartsSettingsRequest)

            }

            // The title lambda receives the colour chosen by SettingsSectionView and passes it on,
            // so the header text uses that dimmed onSurface tone.
            SettingsSectionView(
                title = { color ->
                    SettingsSectionTitleTextView(stringResource(Res.string.ecg_analysis), color)
                }
            ) {

                OpenPhraseBankSettingsView(onOpenPhraseBankRequest)

                HorizontalDivider()

                OpenLeadsDisplayPatternSettingsView(onOpenLeadsDisplayPatternSettingsRequest)

                HorizontalDivider()

                OpenEcgAnalysisFiltersSettingsView(onOpenEcgAnalysisFiltersSettingsRequest)

                HorizontalDivider()

                // OpenEcgAnalysisSettingsView names its parameter
                // onOpenEcgAnalysisFiltersSettingsRequest, but this call hands it the ECG analysis
                // callback, not the filters one.
                OpenEcgAnalysisSettingsView(onOpenEcgAnalysisSettingsRequest)

            }

            SettingsSectionView(
                title = { color ->
                    SettingsSectionTitleTextView(stringResource(Res.string.acquisition), color)
                }
            ) {

                OpenAcquisitionAlarmsBySpeciesSettingsView(onOpenAcquisitionAlarmsBySpeciesSettingsRequest)

                HorizontalDivider()

                OpenEcgSamplingFrequencySettingsView(onOpenEcgSamplingFrequencySettingsRequest)

                HorizontalDivider()

                OpenPowerGridFrequencySettingsView(onOpenPowerGridFrequencySettingsRequest)

            }


            // The experimental section is added only when the caller allows it. With the default
            // true it always shows; with false the list ends after the acquisition section.
            if(userCanEnabledExperimentalMode){
                SettingsSectionView {

                    ExperimentalModeSettingsView(experimentalModeEnabled, onExperimentalModeChanged)

                }
            }

        }

        // Declared after the LazyColumn, so it draws on top of it, pinned to the right edge and
        // centred vertically.
        InpScrollbarView(
            adapterScroll = rememberAdapterScroll,
            modifier = Modifier.align(Alignment.CenterEnd),
            alwaysVisible = true,
        )

    }

}

/**
 * Not composable itself: a LazyListScope extension that adds exactly one lazy item. An entire
 * section, with its optional header and its card, is therefore composed and scrolled as a single
 * unit.
 */
fun LazyListScope.SettingsSectionView(
    title: (@Composable RowScope.(Color) -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {

    item {

        // The 8.dp vertical padding separates sections, and the 8.dp spacing separates header from
        // card. Two adjacent sections end up 16.dp apart (8.dp bottom plus 8.dp top).
        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {

            // In the calls above, title never changes for a given section, so this acts as a plain
            // null check: a null title shows no header.
            AnimatedVisibility(
                visible = title != null
            ) {

                Row(
                    modifier = Modifier.fillMaxWidth()
                        .padding(start = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {

                    // Passes the row scope as receiver and a 60% alpha onSurface colour, the same
                    // value SettingsSectionTitleTextView uses as its default.
                    title?.invoke(
                        this,
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                    )

                }

            }

            // The card gives the section the theme's extraLarge shape. Content runs in a
            // full-width Column, so rows and dividers stack top to bottom.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.extraLarge
            ) {

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    content = content
                )

            }

        }

    }

}

/**
 * Draws a section header in bodySmall. The default colour repeats the one SettingsSectionView
 * passes, so calling it with or without a colour gives the same look.
 */
@Composable
fun SettingsSectionTitleTextView(
    title: String,
    titleColor: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
) {

    Text(
        text = title,
        modifier = Modifier.fillMaxWidth(),
        color = titleColor,
        style = MaterialTheme.typography.bodySmall
    )

}

/**
 * Shared row layout: a title row with an optional 24.dp icon, an optional trailing or stacked
 * control from content, and supportPanel below both. A caller-supplied modifier replaces the
 * default entirely, dropping its 16.dp horizontal and 4.dp vertical padding.
 */
@Composable
fun SettingsSectionItemView(
    modifier: Modifier = Modifier.fillMaxWidth()
        .padding(
            horizontal = 16.dp,
            vertical = 4.dp
        ),
    title: AnnotatedString,
    useColumn: Boolean = false,
    onClick: (() -> Unit)? = null,
    icon: (@Composable BoxScope.() -> Unit)? = null,
    supportPanel: @Composable ColumnScope.() -> Unit = {},
    content: @Composable RowOrColumnScope.(PaddingValues) -> Unit = {}
) {

    // clickable is applied before the caller modifier, so the tap and ripple area also covers the
    // padding. With no onClick the row itself does not react and only its controls do.
    Column(
        modifier = Modifier
            .then(
                onClick?.let { Modifier.clickable(onClick = it) } ?: Modifier
            )
            .then(modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // useColumn chooses between Row and Column from RowOrColumn; either way the title row and
        // content are spaced 8.dp apart.
        RowOrColumn(
            isColumn = useColumn,
            modifier = Modifier.fillMaxWidth(),
            horizontalOrVerticalAlignment = HorizontalOrVerticalAlignment.centerVerticallyOrStart,
            horizontalOrVerticalArrangement = Arrangement.spacedBy(8.dp),
        ) {

            // Side by side, weight(1f) lets the title take all space left after content; stacked,
            // it fills the width. requiredHeightIn keeps the title row at least 48.dp tall even
            // for a single short line.
            Row(
                modifier = (if(useColumn) Modifier.fillMaxWidth() else Modifier.weight(1f))
                    .requiredHeightIn(min = 48.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {

                AnimatedVisibility(
                    visible = icon != null
                ) {

                    // The fixed 24.dp box plus the 8.dp spacing gives the 32.dp offset used for
                    // stacked controls and descriptions, so they line up under the title text when
                    // an icon is shown.
                    Box(Modifier.size(24.dp)) {
                        icon?.invoke(this)
                    }

                }

                Text(
                    text = title,
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodyMedium
                )

            }

            // Controls get a 32.dp start inset only in stacked mode. The caller must apply the
            // PaddingValues itself, as the Switch and iOS TextButton do, or the inset is lost.
            content(
                PaddingValues(
                    start = if(useColumn) 32.dp else 0.dp,
                    top = 0.dp,
                    end = 0.dp,
                    bottom = 0.dp
                )
            )

        }

        // Drawn below the row inside the outer Column that carries clickable, so when onClick is
        // set a tap on it counts as a tap on the row.
        supportPanel()

    }

}

/**
 * The default 32.dp start padding aligns the text with the title after a 24.dp icon and 8.dp gap.
 * Passing a modifier replaces that padding.
 */
@Composable
fun SettingsItemDescriptionView(
    text: String,
    modifier: Modifier = Modifier.fillMaxWidth()
        .padding(start = 32.dp)
) {

    Text(
        text = text,
        modifier = modifier,
        style = MaterialTheme.typography.bodySmall
    )

}

@Composable
private fun LanguageSettingsView(
    useColumn: Boolean,
    selectedLanguage: LanguageOptions,
    onLanguageChanged: (LanguageOptions) -> Unit
) {

    // On Android and Desktop the language is picked in place from every LanguageOptions entry. On
    // iOS the row only offers a button that opens IOSAppSettingsUri, so selectedLanguage and
    // onLanguageChanged go unused there.
    SettingsSectionItemView(
        title = stringResource(Res.string.select_a_language).toAnnotatedString(),
        useColumn = useColumn,
        icon = { Icon(Icons.Default.Language, contentDescription = null) }
    ) { paddingValues ->

        when (NativePlatform.current) {

            is KotlinPlatform.Android,
            is KotlinPlatform.Desktop -> {

                // The segmented buttons are not given paddingValues, so this code adds no 32.dp
                // stacked inset for them.
                SettingsSingleChoiceSegmentedButtonsView(
                    options = LanguageOptions.entries,
                    selectedOption = selectedLanguage,
                    labelProvider = { option -> option.displayText },
                    onSelectionChange = onLanguageChanged
                )

            }

            is KotlinPlatform.Ios -> {

                // Read during composition because LocalUriHandler is a composition local; the
                // click lambda then uses the captured handler.
                val uriHandler = LocalUriHandler.current

                TextButton(
                    onClick = { uriHandler.openUri(IOSAppSettingsUri) },
                    modifier = Modifier.padding(paddingValues)
                ) {

                    Text(stringResource(Res.string.open_settings))

                }

            }

        }

    }

}

/**
 * A Switch row whose checked state comes entirely from the caller. Toggling only calls
 * onNotificationsChanged, and the Switch shows a new value only once the caller passes it back.
 */
@Composable
private fun NotificationsSettingsView(
    isNotificationsEnabled: Boolean = false,
    onNotificationsChanged: (Boolean) -> Unit
) {

    SettingsSectionItemView(
        title = stringResource(Res.string.notifications_text).toAnnotatedString(),
        icon = { Icon(Icons.Default.Notifications, contentDescription = null) },
        supportPanel = {
            SettingsItemDescriptionView(stringResource(Res.string.notifications_description))
        },
        content = { paddingValues ->

            Switch(
                modifier = Modifier.padding(paddingValues),
                checked = isNotificationsEnabled,
                onCheckedChange = onNotificationsChanged
            )

        }
    )

}

/**
 * Navigation rows like this one pass onClick and no content, so the whole row is the tap target
 * and nothing is drawn on its trailing side.
 */
@Composable
private fun OpenPhraseBankSettingsView(
    onOpenPhraseBankRequest: () -> Unit
) {

    SettingsSectionItemView(
        title = stringResource(Res.string.phrase_bank).toAnnotatedString(),
        onClick = onOpenPhraseBankRequest,
        icon = { Icon(Icons.Default.FormatQuote, contentDescription = null) }
    )

}

@Composable
private fun OpenLeadsDisplayPatternSettingsView(
    onOpenLeadsDisplayPatternSettingsRequest: () -> Unit
) {

    SettingsSectionItemView(
        title = stringResource(Res.string.leads_display_pattern).toAnnotatedString(),
        onClick = onOpenLeadsDisplayPatternSettingsRequest,
        icon = { Icon(Icons.Default.GridView, contentDescription = null) }
    )

}

@Composable
private fun OpenEcgAnalysisFiltersSettingsView(
    onOpenEcgAnalysisFiltersSettingsRequest: () -> Unit
) {

    SettingsSectionItemView(
        title = stringResource(Res.string.filters_text).toAnnotatedString(),
        onClick = onOpenEcgAnalysisFiltersSettingsRequest,
        icon = { Icon(Icons.Default.FilterAlt, contentDescription = null) }
    )

}

@Composable
private fun OpenEcgAnalysisSettingsView(
    onOpenEcgAnalysisFiltersSettingsRequest: () -> Unit
) {

    SettingsSectionItemView(
        title = stringResource(Res.string.ecg_analysis).toAnnotatedString(),
        onClick = onOpenEcgAnalysisFiltersSettingsRequest,
        icon = { Icon(Icons.Default.Analytics, contentDescription = null) }
    )

}

@Composable
private fun OpenEcgSamplingFrequencySettingsView(
    onOpenEcgSamplingFrequencySettingsRequest: () -> Unit
) {

    SettingsSectionItemView(
        title = stringResource(Res.string.sampling_rate).toAnnotatedString(),
        onClick = onOpenEcgSamplingFrequencySettingsRequest,
        icon = { Icon(Icons.Default.Speed, contentDescription = null) }
    )

}

@Composable
fun OpenPowerGridFrequencySettingsView(
    onOpenPowerGridFrequencySettingsRequest: () -> Unit
) {

    SettingsSectionItemView(
        title = stringResource(Res.string.power_grid_frequency).toAnnotatedString(),
        onClick = onOpenPowerGridFrequencySettingsRequest,
        icon = { Icon(Icons.Default.ElectricBolt, contentDescription = null) }
    )

}

/**
 * Same caller-controlled Switch pattern as NotificationsSettingsView, with a description below the
 * row. The row has no onClick, so only the Switch toggles.
 */
@Composable
private fun ExperimentalModeSettingsView(
    experimentalModeEnabled: Boolean,
    onExperimentalModeChanged: (Boolean) -> Unit
) {

    SettingsSectionItemView(
        title = stringResource(Res.string.experimental_mode).toAnnotatedString(),
        icon = { Icon(Icons.Default.Science, contentDescription = null) },
        supportPanel = {
            SettingsItemDescriptionView(stringResource(Res.string.experimental_mode_description))
        },
        content = { paddingValues ->

            Switch(
                modifier = Modifier.padding(paddingValues),
                checked = experimentalModeEnabled,
                onCheckedChange = onExperimentalModeChanged
            )

        }
    )

}

@Composable
private fun OpenThemeSettingsView(
    onOpenThemeSettingsRequest: () -> Unit
) {

    SettingsSectionItemView(
        title = stringResource(Res.string.app_theme).toAnnotatedString(),
        onClick = onOpenThemeSettingsRequest,
        icon = { Icon(Icons.Default.Palette, contentDescription = null) }
    )

}

/**
 * Navigation row for charts: a tap anywhere on the row calls the callback with no arguments.
 */
@Composable
private fun OpenChartsSettingsView(
    onOpenChartsSettingsRequest: () -> Unit
) {

    SettingsSectionItemView(
        title = stringResource(Res.string.charts).toAnnotatedString(),
        onClick = onOpenChartsSettingsRequest,
        icon = { Icon(Icons.Default.Timeline, contentDescription = null) }
    )

}

/**
 * Last navigation row in the acquisition section: the title comes from the alarms resource, and a
 * tap forwards straight to the callback.
 */
@Composable
fun OpenAcquisitionAlarmsBySpeciesSettingsView(
    onOpenAcquisitionAlarmsBySpeciesSettingsRequest: () -> Unit
) {

    SettingsSectionItemView(
        title = stringResource(Res.string.alarms).toAnnotatedString(),
        onClick = onOpenAcquisitionAlarmsBySpeciesSettingsRequest,
        icon = { Icon(Icons.Default.Alarm, contentDescription = null) }
    )

}
