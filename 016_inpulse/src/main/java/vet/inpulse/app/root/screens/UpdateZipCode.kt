/*
 * String callback that forwards each new zip code value to the billing-info view model's
 * updateZipCode method.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.root.viewModels.OrgBillingInfosViewModel

private class UpdateZipCode(
    private val viewModel: OrgBillingInfosViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updateZipCode(value)
}
