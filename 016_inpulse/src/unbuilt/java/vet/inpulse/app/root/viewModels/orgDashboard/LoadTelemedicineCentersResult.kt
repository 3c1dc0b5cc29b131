/*
 * Loads the organization's telemedicine centers and maps each DTO to an OrgTelemedicineCenter
 * holding only id and name. It publishes that list, logs failures and returns the original DTO
 * result.
 */
package vet.inpulse.app.root.viewModels.orgDashboard

import kotlinx.coroutines.flow.update
import vet.inpulse.app.root.views.orgDashboard.telemed.OrgTelemedicineCenter
import vet.inpulse.core.client.apis.ApiResult2
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO

private suspend fun OrgTelemedicineCenterDetailViewModel.loadTelemedicineCentersResult(): ApiResult2<List<IncloudTelemedicineCenterDTO>, Unit> {
    val result = api.getTelemedicineCentersFromOrganization(
        orgId,
    )

    // Only success replaces the published list, and an empty response empties it; on failure the
    // previous list stays.
    result.success?.let { centers ->
        _telemedicineCenters.update {
            centers.map {
                OrgTelemedicineCenter(
                    it.id,
                    it.name,
                )
            }
        }
    }

    result.error?.let { err ->
        logger.e { "Failed to load telemedicine centers error = ${err.message}" }
    }

    return result
}
