/*
 * Callback that takes a BillingEntityType choice and passes it unchanged to the billing-info view
 * model's updateBillingEntityType method.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.root.viewModels.OrgBillingInfosViewModel
import vet.inpulse.app.root.views.createNewOrg.BillingEntityType

private class UpdateBillingEntityType(
    private val viewModel: OrgBillingInfosViewModel,
) : (BillingEntityType) -> Unit {
    override fun invoke(value: BillingEntityType) = viewModel.updateBillingEntityType(value)
}
