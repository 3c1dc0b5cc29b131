package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.pdf_engine_local
import zalnenex.app.generated.resources.pdf_engine_server
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.preferences.subTypes.PdfGenerationEngine
import vet.inpulse.app.shared.utils.displayLabel
import vet.inpulse.app.shared.views.RowOrColumnScope
import vet.inpulse.app.shared.views.SettingsSingleChoiceSegmentedButtonsView
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit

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
        choices = TemperatureUnit.entries,
        selectedChoice = selectedTemperatureUnit,
        itemLabel = { unit -> unit.displayLabel() },
        onItemSelected = onSelectedTemperatureUnitChanged,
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
        choices = PdfGenerationEngine.entries,
        selectedChoice = pdfGenerationEngine,
        itemLabel = { choice ->
            when (choice) {
                // The when has no else branch, so adding a PdfGenerationEngine entry stops
                // compilation here until it gets its own label.
                PdfGenerationEngine.SERVER -> stringResource(Res.string.pdf_engine_server)
                PdfGenerationEngine.LOCALLY -> stringResource(Res.string.pdf_engine_local)
            }
        },
        onItemSelected = onPdfGenerationEngineChanged,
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
