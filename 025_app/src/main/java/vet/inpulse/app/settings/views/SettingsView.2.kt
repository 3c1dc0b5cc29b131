package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.Composable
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
import vet.inpulse.app.shared.data.LanguageOptions
import vet.inpulse.app.shared.utils.toAnnotatedString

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
