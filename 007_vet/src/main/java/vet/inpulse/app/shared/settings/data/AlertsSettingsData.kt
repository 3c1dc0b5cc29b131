/*
 * Serializable per-species alert settings for dog, cat, horse and other, each mapping alert types
 * to their configuration, with a default that maps every type to its own defaultValue.
 */
package vet.inpulse.app.shared.settings.data

import kotlinx.serialization.Serializable
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertConfiguration
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionConfigurationAlertType

@Serializable
data class AlertsSettingsData(
    val dog: Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>,
    val cat: Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>,
    val horse: Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>,
    val other: Map<AcquisitionConfigurationAlertType, AcquisitionAlertConfiguration>
) {
    companion object {
        /**
         * Each species gets its own map from a separate call, all with equal contents.
         */
        val default = AlertsSettingsData(
            getDefaultMap(),
            getDefaultMap(),
            getDefaultMap(),
            getDefaultMap(),
        )

        /**
         * associateWith builds an insertion-ordered map, so iteration follows enum ordinal order.
         */
        private fun getDefaultMap() = AcquisitionConfigurationAlertType.entries.sortedBy { it.ordinal }.associateWith { it.defaultValue }
    }
}
