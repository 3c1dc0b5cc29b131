/*
 * Renders a settings screen as a scrollable lazy list of card sections, with every row drawn by
 * one shared item composable. SettingsView measures its own width through BoxWithConstraints and
 * turns on a stacked layout below 550 dp, but it passes that flag only to the language row.
 * Sections are added through a LazyListScope extension, so each card becomes a single lazy item. A
 * scrollbar that shares the list's LazyListState is drawn over the end edge. The rows keep no
 * state of their own: they read string resources and pass taps, switch changes and language picks
 * to the caller's callbacks.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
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
import zalnenex.app.generated.resources.alarms
import zalnenex.app.generated.resources.app_theme
import zalnenex.app.generated.resources.automatic_connection_to_the_device
import zalnenex.app.generated.resources.charts
import zalnenex.app.generated.resources.device_and_alarms
import zalnenex.app.generated.resources.display_and_analysis
import zalnenex.app.generated.resources.ecg_analysis
import zalnenex.app.generated.resources.experimental_mode
import zalnenex.app.generated.resources.filters_text
import zalnenex.app.generated.resources.leads_display_pattern
import zalnenex.app.generated.resources.notifications_text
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
 * Builds three fixed sections, then a fourth one only when userCanEnabledExperimentalMode is true.
 * Each navigation row only invokes its callback, and selectedLanguage and experimentalModeEnabled
 * are shown exactly as passed in. After a callback fires, the caller must supply the new value, or
 * the screen keeps showing the old selection or switch position.
 */
@Composable
fun SettingsView(
    modifier: Modifier = Modifier,
    userCanEnabledExperimentalMode: Boolean = true,
    selectedLanguage: LanguageOptions,
    experimentalModeEnabled: Boolean,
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
    onOpenChartsSettingsRequest: () -> Unit,
    onOpenAcquisitionAlarmsBySpeciesSettingsRequest: () -> Unit,
) {
    // Starts at 0.dp, so useColumn is true until the first layout pass writes the real width into
    // this state.
    var viewWidth by remember { mutableStateOf(0.dp) }
    // Recomputed whenever viewWidth changes, with 550 dp as the cut-off: a 600 dp width gives
    // false (title and control side by side), and a 400 dp width gives true (control placed under
    // the title).
    val useColumn by remember(viewWidth) { derivedStateOf { viewWidth < 550.dp } }

    // The list and the scrollbar adapter share this one state object, which is how the scrollbar
    // position follows the list's scroll offset.
    val lazyListState = rememberLazyListState()
    val scrollbarAdapter = inpRememberLazyListScrollbarAdapter(lazyListState)
    BoxWithConstraints(modifier) {
        // Writes state during composition from the measured constraints. A later width change
        // triggers a recomposition that can flip useColumn. Writing an equal Dp value does not
        // invalidate, because mutableStateOf compares values structurally by default.
        viewWidth = maxWidth
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = lazyListState,
        ) {
            // This section has no title, so the header in SettingsSectionView stays hidden and the
            // card starts right at the top of the item.
            SettingsSectionView {
                LanguageSettingsView(useColumn, selectedLanguage, onLanguageChanged)
                OpenThemeSettingsView(onOpenThemeSettingsRequest)
                OpenChartsSettingsView(onOpenChartsSettingsRequest)
            }

            // The title lambda receives the dimmed color that SettingsSectionView computes and
            // passes it on, so every section header uses the same tint.
            SettingsSectionView(
                title = { color ->
                    SettingsSectionTitleTextView(stringResource(Res.string.display_and_analysis), color)
                }
            ) {
                OpenPhraseBankSettingsView(onOpenPhraseBankRequest)
                OpenLeadsDisplayPatternSettingsView(onOpenLeadsDisplayPatternSettingsRequest)
                OpenEcgAnalysisFiltersSettingsView(onOpenEcgAnalysisFiltersSettingsRequest)
                OpenEcgAnalysisSettingsView(onOpenEcgAnalysisSettingsRequest)
            }

            SettingsSectionView(
                title = { color ->
                    SettingsSectionTitleTextView(stringResource(Res.string.device_and_alarms), color)
                }
            ) {
                OpenAcquisitionAlarmsBySpeciesSettingsView(onOpenAcquisitionAlarmsBySpeciesSettingsRequest)
                OpenEcgSamplingFrequencySettingsView(onOpenEcgSamplingFrequencySettingsRequest)
                OpenPowerGridFrequencySettingsView(onOpenPowerGridFrequencySettingsRequest)
                OpenBindDeviceSettingsView(onOpenBindDeviceSettingsRequest)
            }

            // Only shown to users allowed to enable experimental mode
            if (userCanEnabledExperimentalMode) {
                SettingsSectionView {
                    ExperimentalModeSettingsView(
                        experimentalModeEnabled,
                        onExperimentalModeChanged
                    )
                }
            }
        }
        // Declared after the LazyColumn inside the same Box, so it draws on top of the list,
        // vertically centered at the end edge.
        InpScrollbarView(
            adapter = scrollbarAdapter,
            modifier = Modifier.align(Alignment.CenterEnd),
            alwaysVisible = true
        )
    }
}

/**
 * Not itself composable: each call adds exactly one lazy item. The whole card, including every row
 * in it, is therefore composed and scrolled as one unit. The title lambda is invoked with
 * onSurface at 60% alpha, and the content runs inside the Card's column scope.
 */
fun LazyListScope.SettingsSectionView(
    title: (@Composable RowScope.(Color) -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    item {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The visibility depends only on whether a title lambda was given. A section built
            // without a title shows nothing, because AnimatedVisibility starting at false never
            // composes its child.
            AnimatedVisibility(title != null) {
                Row {
                    // Passes the Row's receiver as the RowScope the title lambda expects, together
                    // with the dimmed color.
                    title?.invoke(this, MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                }
            }
            Card(
                Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.extraLarge
            ) {
                content()
            }
        }
    }
}

/**
 * The default color equals the one SettingsSectionView supplies, so the text looks the same when
 * used outside a section.
 */
@Composable
fun SettingsSectionTitleTextView(
    title: String,
    titleColor: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
) {
    Text(
        text = title,
        modifier = Modifier.fillMaxWidth(),
        style = MaterialTheme.typography.bodySmall,
        color = titleColor
    )
}

/**
 * Shared row layout for every setting. The title area has an optional leading icon and an optional
 * trailing icon. The content slot defaults to SettingsItemForwardIconView, which is what the
 * navigation rows get, since they pass only onClick and icon. Passing a custom modifier replaces
 * the default padding entirely, so a caller that still wants the 16/4 dp spacing must include it.
 */
@Composable
fun SettingsSectionItemView(
    modifier: Modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
    title: AnnotatedString,
    useColumn: Boolean = false,
    onClick: (() -> Unit)? = null,
    icon: (@Composable BoxScope.() -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    supportPanel: @Composable ColumnScope.() -> Unit = {},
    content: @Composable (RowOrColumnScope.(PaddingValues) -> Unit) = { contentPadding ->
        SettingsItemForwardIconView(Modifier.padding(contentPadding))
    },
) {
    // Clickable is applied before the caller's modifier, so it wraps the padding and the whole
    // padded area responds to taps. Without onClick the row is not clickable at all.
    val mainModifier = Modifier.run {
        if (onClick != null) clickable(onClick = onClick) else this
    }
    Column(
        modifier = mainModifier.then(modifier),
    ) {
        RowOrColumn(
            isColumn = useColumn,
            modifier = Modifier.fillMaxWidth(),
            alignment = HorizontalOrVerticalAlignment.CenterVerticallyOrStart,
            horizontalAlignment = Arrangement.spacedBy(8.dp)
        ) {
            // In row mode, weight(1f) gives the title area the width the content leaves over. In
            // column mode it takes the full width and the content drops below it. requiredHeightIn
            // keeps the title line at least 48 dp tall either way.
            Row(
                modifier = (if (useColumn) Modifier.fillMaxWidth() else Modifier.weight(1f)).then(
                    Modifier.requiredHeightIn(min = 48.dp)
                ),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                AnimatedVisibility(icon != null) {
                    Box {
                        icon?.invoke(this)
                    }
                }
                // Weight here pushes the trailing icon to the end of the title area, whatever the
                // title's length.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium
                )
                if (trailingIcon != null) {
                    Box(
                        contentAlignment = Alignment.CenterEnd
                    ) {
                        trailingIcon()
                    }
                }
            }
            // Content is indented 32 dp only in column mode, lining it up under the title rather
            // than the leading icon. In row mode the start padding is 0. Each content lambda
            // decides whether to apply this padding.
            content(PaddingValues(
                start = if(useColumn) 32.dp else 0.dp
            ))
        }
        // Placed outside RowOrColumn, so the support panel always spans the full row width below,
        // whatever the value of useColumn.
        supportPanel()
    }
}

/**
 * The default 32 dp start padding matches the column-mode content indent in
 * SettingsSectionItemView.
 */
@Composable
fun SettingsItemDescriptionView(
    text: String,
    modifier: Modifier = Modifier.fillMaxWidth().padding(start = 32.dp),
) {
    Text(
        text = text,
        modifier = modifier,
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * On Android and Desktop the language is picked in place with segmented buttons, and each pick
 * goes straight to onLanguageChanged. On iOS a button opens IOSAppSettingsUri instead, so
 * selectedLanguage and onLanguageChanged have no effect on that platform.
 */
@Composable
private fun LanguageSettingsView(
    useColumn: Boolean,
    selectedLanguage: LanguageOptions,
    onLanguageChanged: (LanguageOptions) -> Unit,
) {
    SettingsSectionItemView(
        title = stringResource(Res.string.select_a_language).toAnnotatedString(),
        useColumn = useColumn,
        icon = { SettingsLanguageIcon() },
        content = { contentPadding ->
            when(NativePlatform.current) {
                // Desktop is matched with an is type check, while Android and Ios are matched by
                // equality.
                KotlinPlatform.Android,
                is KotlinPlatform.Desktop -> {
                    SettingsSingleChoiceSegmentedButtonsView(
                        options = LanguageOptions.entries,
                        selectedOption = selectedLanguage,
                        optionLabel = { it.name },
                        onOptionChange = onLanguageChanged,
                    )
                }

                KotlinPlatform.Ios -> {
                    // Read inside the iOS branch, so the handler is only looked up when that
                    // branch composes.
                    val uriHandler = LocalUriHandler.current
                    TextButton(
                        onClick = { uriHandler.openUri(IOSAppSettingsUri) },
                        modifier = Modifier.padding(contentPadding)
                    ) {
                        // A fixed literal, not a string resource, so this label is not translated.
                        Text(text = "Settings")
                        SettingsCustomActionIcon()
                    }
                }
            }
        }
    )
}

/**
 * A Switch-driven row with no onClick, so only the Switch toggles. The row reports the new value
 * and shows whatever isNotificationsEnabled is, which defaults to false.
 */
@Composable
private fun NotificationsSettingsView(
    isNotificationsEnabled: Boolean = false,
    onNotificationsChanged: (Boolean) -> Unit,
) {
    SettingsSectionItemView(
        title = stringResource(Res.string.notifications_text).toAnnotatedString(),
        icon = { SettingsNotificationsIcon() },
        supportPanel = { SettingsNoSupportPanel() },
        content = { contentPadding ->
            Switch(
                checked = isNotificationsEnabled,
                onCheckedChange = { onNotificationsChanged(it) },
                modifier = Modifier.padding(contentPadding)
            )
        }
    )
}

/**
 * A tap-to-navigate row: onClick makes the whole row clickable, and with no content argument it
 * gets the default forward indicator. useColumn keeps its default of false.
 */
@Composable
private fun OpenPhraseBankSettingsView(
    onOpenPhraseBankRequest: () -> Unit,
) {
    SettingsSectionItemView(
        title = stringResource(Res.string.phrase_bank).toAnnotatedString(),
        onClick = onOpenPhraseBankRequest,
        icon = { SettingsPhraseBankIcon() },
    )
}

@Composable
private fun OpenLeadsDisplayPatternSettingsView(
    onOpenLeadsDisplayPatternSettingsRequest: () -> Unit,
) {
    SettingsSectionItemView(
        title = stringResource(Res.string.leads_display_pattern).toAnnotatedString(),
        onClick = onOpenLeadsDisplayPatternSettingsRequest,
        icon = { SettingsECGGridIcon() },
    )
}

@Composable
private fun OpenEcgAnalysisFiltersSettingsView(
    onOpenEcgAnalysisFiltersSettingsRequest: () -> Unit,
) {
    // Same tap-to-navigate shape as the phrase bank row, using the filters title and icon.
    SettingsSectionItemView(
        title = stringResource(Res.string.filters_text).toAnnotatedString(),
        onClick = onOpenEcgAnalysisFiltersSettingsRequest,
        icon = { SettingsFiltersIcon() },
    )
}

@Composable
private fun OpenEcgAnalysisSettingsView(
    onOpenEcgAnalysisSettingsRequest: () -> Unit,
) {
    SettingsSectionItemView(
        title = stringResource(Res.string.ecg_analysis).toAnnotatedString(),
        onClick = onOpenEcgAnalysisSettingsRequest,
        icon = { SettingsEcgAnalysisIcon() },
    )
}

@Composable
private fun OpenEcgSamplingFrequencySettingsView(
    onOpenEcgSamplingFrequencySettingsRequest: () -> Unit,
) {
    SettingsSectionItemView(
        title = stringResource(Res.string.sampling_rate).toAnnotatedString(),
        onClick = onOpenEcgSamplingFrequencySettingsRequest,
        icon = { SettingsSamplingRateIcon() },
    )
}

/**
 * Unlike most rows in this file, this one is public, but it builds the same tap-to-navigate row.
 */
@Composable
fun OpenPowerGridFrequencySettingsView(
    onOpenPowerGridFrequencySettingsRequest: () -> Unit,
) {
    SettingsSectionItemView(
        title = stringResource(Res.string.power_grid_frequency).toAnnotatedString(),
        onClick = onOpenPowerGridFrequencySettingsRequest,
        icon = { SettingsPowerGridIcon() },
    )
}

/**
 * Public like the power grid row. A tap only invokes the callback, and any binding flow is left to
 * the caller.
 */
@Composable
fun OpenBindDeviceSettingsView(
    onOpenBindDeviceSettingsRequest: () -> Unit,
) {
    SettingsSectionItemView(
        title = stringResource(Res.string.automatic_connection_to_the_device).toAnnotatedString(),
        onClick = onOpenBindDeviceSettingsRequest,
        icon = { SettingsBindDeviceIcon() },
    )
}

/**
 * Has no onClick, so tapping the title does nothing and only the Switch changes the value.
 * ExperimentalModeSupportPanel is drawn full width under the row.
 */
@Composable
private fun ExperimentalModeSettingsView(
    enabled: Boolean,
    onExperimentalModeChanged: (Boolean) -> Unit,
) {
    SettingsSectionItemView(
        title = stringResource(Res.string.experimental_mode).toAnnotatedString(),
        icon = { ExperimentalModeIcon() },
        supportPanel = { ExperimentalModeSupportPanel() },
        content = { contentPadding ->
            Switch(
                checked = enabled,
                onCheckedChange = { onExperimentalModeChanged(it) },
                modifier = Modifier.padding(contentPadding)
            )
        }
    )
}

/**
 * Tap-to-navigate row placed in the first, untitled section next to the language and charts rows.
 */
@Composable
private fun OpenThemeSettingsView(
    onOpenThemeSettingsRequest: () -> Unit,
) {
    SettingsSectionItemView(
        title = stringResource(Res.string.app_theme).toAnnotatedString(),
        onClick = onOpenThemeSettingsRequest,
        icon = { SettingsThemeIcon() },
    )
}

@Composable
private fun OpenChartsSettingsView(
    onOpenChartsSettingsRequest: () -> Unit,
) {
    SettingsSectionItemView(
        title = stringResource(Res.string.charts).toAnnotatedString(),
        onClick = onOpenChartsSettingsRequest,
        icon = { SettingsChartsIcon() },
    )
}

/**
 * Public tap-to-navigate row using the alarms title. It opens the first entry of the device and
 * alarms section.
 */
@Composable
fun OpenAcquisitionAlarmsBySpeciesSettingsView(
    onOpenAcquisitionAlarmsBySpeciesSettingsRequest: () -> Unit,
) {
    SettingsSectionItemView(
        title = stringResource(Res.string.alarms).toAnnotatedString(),
        onClick = onOpenAcquisitionAlarmsBySpeciesSettingsRequest,
        icon = { SettingsAlarmsIcon() },
    )
}
