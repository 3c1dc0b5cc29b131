package vet.inpulse.app.settings.views

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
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
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.preferences.subTypes.PdfGenerationEngine
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit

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
