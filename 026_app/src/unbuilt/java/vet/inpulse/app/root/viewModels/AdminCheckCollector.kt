package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.core.models.cloud.auth.RoleInOrganization

// Emits whether the authenticated user is at least an admin of the model's organization.
class AdminCheckCollector<T>(
    private val collector: FlowCollector<Boolean>,
    private val model: OrgDashboardControlViewModel,
) : FlowCollector<T> {
    /**
     * Emits false unless the value is Authentication.Valid with an org whose id equals orgId as a
     * string and whose role is at least ADMIN.
     */
    override suspend fun emit(value: T) = collector.emit(
        (value as? Authentication.Valid)?.orgs
            ?.firstOrNull { org -> org.id == model.orgId.toString() }
            ?.role
            ?.atLeast(RoleInOrganization.ADMIN) == true
    )
}
