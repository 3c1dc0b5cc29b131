/*
 * String callback that forwards each new address district value to the view model's
 * updateAddressDistrict method.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.root.viewModels.OrgBillingInfosViewModel

private class UpdateAddressDistrict(
    private val viewModel: OrgBillingInfosViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = viewModel.updateAddressDistrict(value)
}
