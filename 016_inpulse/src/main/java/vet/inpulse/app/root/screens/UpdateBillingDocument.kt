/*
 * String callback that forwards each new billing document value to the view model's
 * updateBillingDocument method.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.root.viewModels.OrgBillingInfosViewModel

private class UpdateBillingDocument(
    private val viewModel: OrgBillingInfosViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updateBillingDocument(value)
}
