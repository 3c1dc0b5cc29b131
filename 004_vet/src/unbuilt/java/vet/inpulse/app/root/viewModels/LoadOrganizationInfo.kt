/*
 * Fetches the organization's info for orgId and returns the ApiResult2 to the caller unchanged.
 */
package vet.inpulse.app.root.viewModels

import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.incloud.GetOrganizationInfoResponse

internal suspend fun OrgDashboardControlViewModel.loadOrganizationInfo(): ApiResult2<GetOrganizationInfoResponse.Success, Unit> =
    api.getOrganizationInfo(
        organizationId = orgId
    )
