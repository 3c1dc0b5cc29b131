/*
 * Exposes savePermissionChanges as a no-argument function value that fits any plain callback slot,
 * such as a button click.
 */
package vet.inpulse.app.root.screens.orgDashboard.veterinarian

import vet.inpulse.app.root.viewModels.orgDashboard.OrgEditUserInfoViewModel

internal class SavePermissionChangesAction(
    private val viewModel: OrgEditUserInfoViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.savePermissionChanges()
    }
}
