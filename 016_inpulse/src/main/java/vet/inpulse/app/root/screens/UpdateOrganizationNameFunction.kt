/*
 * Exposes the view model's organization-name update as a (String) -> Unit function; each call
 * forwards the string unchanged.
 */
package vet.inpulse.app.root.screens

import vet.inpulse.app.root.viewModels.CreateNewOrgDeviceSerialNumberViewModel

internal class UpdateOrganizationNameFunction(
    private val viewModel: CreateNewOrgDeviceSerialNumberViewModel,
) : (String) -> Unit {
    override fun invoke(organizationName: String) {
        viewModel.updateOrganizationName(organizationName)
    }
}
