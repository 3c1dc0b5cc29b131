package vet.inpulse.app.telemedicineCenter.service.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO
import vet.inpulse.core.models.cloud.auth.Authentication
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
            // Authentication data carries neither an image nor the premium flag of a center; they
            // stay unknown (null image, no premium privileges) until the center is loaded.
            IncloudTelemedicineCenterDTO(
                id = it.id.toUuid(),
                name = it.name,
                imageUrl = null,
                hasPremiumPrivileges = false,
            )
        }.orEmpty().let { downstream.emit(it) }
    }
}
