/*
 * Chooses the saved alert configuration for the given species and assigns it to the acquisition
 * alert module.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import vet.inpulse.app.shared.settings.data.AlertsSettingsData
import vet.inpulse.core.acquisition.modules.AlertAcquisitionControllerModule
import vet.inpulse.core.models.model.KnownSpecies

internal suspend fun applyAlertConfig(
    alertModule: AlertAcquisitionControllerModule,
    species: KnownSpecies,
    alertSettingsData: AlertsSettingsData,
) {
    // This `when` has no else branch, so adding a species makes compilation fail until it is
    // mapped here. UNKNOWN and MUSTELINA both fall back to the shared "other" configuration.
    val newAlertConfig = when (species) {
        KnownSpecies.DOG -> alertSettingsData.dog
        KnownSpecies.CAT -> alertSettingsData.cat
        KnownSpecies.HORSE -> alertSettingsData.horse
        KnownSpecies.UNKNOWN,
        KnownSpecies.MUSTELINA,
            -> alertSettingsData.other
    }
    alertModule.alertConfig = newAlertConfig
}
