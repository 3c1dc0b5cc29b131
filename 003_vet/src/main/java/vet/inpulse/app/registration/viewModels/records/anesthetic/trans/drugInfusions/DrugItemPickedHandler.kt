/*
 * Routes app events to the view model, acting only on drug-picked events and ignoring all others.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions

import vet.inpulse.app.registration.RegistrationAppEvent

internal class DrugItemPickedHandler(
    private val viewModel: MonitorDrugInfusionProfileViewModel
) {
    suspend operator fun invoke(it: RegistrationAppEvent) {
        if (it is RegistrationAppEvent.DrugItemPicked) {
            viewModel.selectDrugItem(it.item)
        }
    }
}
