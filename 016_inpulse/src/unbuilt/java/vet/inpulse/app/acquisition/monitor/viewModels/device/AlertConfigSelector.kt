/*
 * Picks the alert settings entry that matches the detected species and passes it to the alert
 * module, so the module's alert configuration follows the animal being monitored.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import vet.inpulse.app.shared.settings.data.AlertsSettingsData
import vet.inpulse.core.acquisition.modules.AlertAcquisitionControllerModule
import vet.inpulse.core.models.model.KnownSpecies

/**
 * Selects and applies species-specific alert configuration based on detected species.
 */
class AlertConfigSelector(
    private val module: AlertAcquisitionControllerModule
) {
    suspend operator fun invoke(species: KnownSpecies, alertConfig: AlertsSettingsData) {
        val speciesConfig = when (species) {
            KnownSpecies.DOG -> alertConfig.dog
            KnownSpecies.CAT -> alertConfig.cat
            KnownSpecies.HORSE -> alertConfig.horse
            // RODENT, MUSTELINA and UNKNOWN share the generic other entry; the when is exhaustive,
            // so a new species value must be mapped before it compiles.
            KnownSpecies.RODENT,
            KnownSpecies.MUSTELINA,
            KnownSpecies.UNKNOWN -> alertConfig.other
        }

        module.setAlertConfig(speciesConfig)
    }
}
