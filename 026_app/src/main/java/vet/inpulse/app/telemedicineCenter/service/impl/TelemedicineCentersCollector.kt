package vet.inpulse.app.telemedicineCenter.service.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.core.models.cloud.auth.RoleInTelemedicineCenter
import vet.inpulse.shared.utils.toUuid

class TelemedicineCentersCollector<T>(
    private val downstream: FlowCollector<List<IncloudTelemedicineCenterDTO>>,
    private val service: IncloudTelemedicineService,
) : FlowCollector<T> {
    /**
     * Values that are not Authentication.Valid, or carry no centers, emit an empty list, so
     * downstream never keeps centers from an earlier session.
     */
    override suspend fun emit(value: T) {
        (value as? Authentication.Valid)?.telemedicineCenters?.map {
            // Both ADMIN and OWNER count as administrators; isCurrentMonitoring is unknown from
            // authentication data and left null.
            IncloudTelemedicineCenterDTO(
                id = it.id.toUuid(),
                name = it.name,
                isCurrentMonitoring = null,
                isTelemedicineCenterAdmin = it.role == RoleInTelemedicineCenter.ADMIN || it.role == RoleInTelemedicineCenter.OWNER
            )
        }?.also { service.logger.d { "Telemedicine centers: $it" } }.orEmpty().let { downstream.emit(it) }
    }
}
