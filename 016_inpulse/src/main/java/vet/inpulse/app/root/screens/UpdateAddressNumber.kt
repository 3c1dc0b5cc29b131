/*
 * String callback that forwards each new address number value to the view model's
 * updateAddressNumber method.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.root.viewModels.OrgBillingInfosViewModel

private class UpdateAddressNumber(
    private val viewModel: OrgBillingInfosViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updateAddressNumber(value)
}
