package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import vet.inpulse.app.shared.views.RowOrColumnScope
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertConfiguration
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionConfigurationAlertType

/**
 * Content slot for the active switch row of an alert configuration card.
 *
 * @param config The current alert configuration.
 * @param onAlertStateChanged Callback with the updated configuration.
 * @param type The alert type being edited.
 */
internal class AlertActiveSwitchRowContent(
    private val config: AcquisitionAlertConfiguration,
    private val onAlertStateChanged: (AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration) -> Unit,
    private val type: AcquisitionConfigurationAlertType
): @Composable RowOrColumnScope.(PaddingValues) -> Unit {

    /**
     * An instance can be passed where a RowOrColumnScope content lambda taking padding is
     * expected. The receiver scope is not used, and only the padding is applied.
     */
    @Composable
    override fun invoke(scope: RowOrColumnScope, paddingValues: PaddingValues) {
        // The switch edits only the active flag. Every other field is carried over from the
        // current config, and the sliders in the same card read this flag as their enabled state.
        Switch(
            checked = config.active,
            onCheckedChange = { onAlertStateChanged(type, config.copy(active = it)) },
            modifier = Modifier.padding(paddingValues)
        )
    }
}
