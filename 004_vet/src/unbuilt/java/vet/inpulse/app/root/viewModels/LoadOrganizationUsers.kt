/*
 * Fetches the organization's user list for orgId and returns the api result.
 */
package vet.inpulse.app.root.viewModels

internal suspend fun OrgDashboardControlViewModel.loadOrganizationUsers() = api.getListUsersOrganization(
    organizationId = orgId
)
