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
 * Content slot for the active switch row of a range alert configuration card.
 *
 * @param config The current alert configuration.
 * @param onAlertStateChanged Callback with the updated configuration.
 * @param type The alert type being edited.
 */
internal class AlertActiveSwitchRowContent2(
    private val config: AcquisitionAlertConfiguration,
    private val onAlertStateChanged: (AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration) -> Unit,
    private val type: AcquisitionConfigurationAlertType
): @Composable RowOrColumnScope.(PaddingValues) -> Unit {

    /**
     * This has the same shape as the single-value switch slot, but it is used on range alert
     * cards. An instance fits any RowOrColumnScope content slot that takes padding.
     */
    @Composable
    override fun invoke(scope: RowOrColumnScope, paddingValues: PaddingValues) {
        // Only the active flag changes here, and the range values are preserved through copy.
        // While the flag is off, the range slider on the same card is disabled.
        Switch(
            checked = config.active,
            onCheckedChange = { onAlertStateChanged(type, config.copy(active = it)) },
            modifier = Modifier.padding(paddingValues)
        )
    }
}
