/*
 * String callback that forwards each new billing name value to the view model's updateBillingName
 * method.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.root.viewModels.OrgBillingInfosViewModel

private class UpdateBillingName(
    private val viewModel: OrgBillingInfosViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updateBillingName(value)
}
