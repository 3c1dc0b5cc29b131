/*
 * Picks the alert profile for the patient's species and pushes it into the alert module.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import vet.inpulse.app.shared.settings.data.AlertsSettingsData
import vet.inpulse.core.acquisition.modules.AlertAcquisitionControllerModule
import vet.inpulse.core.models.model.KnownSpecies

private suspend fun applyAlertConfig(
  module: AlertAcquisitionControllerModule,
  species: KnownSpecies,
  alertConfig: AlertsSettingsData
) {
  module.setAlertConfig(
    when (species) {
      KnownSpecies.CAT -> alertConfig.cat
      KnownSpecies.DOG -> alertConfig.dog
      KnownSpecies.HORSE -> alertConfig.horse
      // Unknown and mustelid patients share the generic profile. The when has no else branch, so a
      // new species constant needs a branch here.
      KnownSpecies.UNKNOWN, KnownSpecies.MUSTELINA -> alertConfig.other
    }
  )
}
