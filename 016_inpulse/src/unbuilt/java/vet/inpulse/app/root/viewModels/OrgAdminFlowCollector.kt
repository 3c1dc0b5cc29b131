package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.core.models.cloud.auth.RoleInOrganization

/**
 * Maps each authentication to whether the user is at least admin of the view model's
 * organization and forwards that flag downstream.
 */
class OrgAdminFlowCollector<T>(
    private val downstream: FlowCollector<Boolean>,
    private val viewModel: OrgDashboardControlViewModel,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Unchecked cast: any non-Authentication value throws ClassCastException.
        val authentication = value as Authentication
        // Orgs are matched by comparing string ids against the view model's orgId.
        val org = (authentication as? Authentication.Valid)
            ?.orgs
            ?.find { it.id == viewModel.orgId.toString() }
        // Emits false when authentication is not Valid, the org is not listed, or its role is
        // null.
        downstream.emit(org?.role?.atLeast(RoleInOrganization.ADMIN) == true)
    }
}
