package vet.inpulse.app.settings.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.alarms
import zalnenex.app.generated.resources.channel_beta
import zalnenex.app.generated.resources.channel_extra
import zalnenex.app.generated.resources.channel_production
import zalnenex.app.generated.resources.distribution_channel
import zalnenex.app.generated.resources.distribution_channel_current
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.channel.DistributionChannel
import vet.inpulse.app.shared.data.LanguageOptions
import vet.inpulse.app.shared.preferences.subTypes.PdfGenerationEngine
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit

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
