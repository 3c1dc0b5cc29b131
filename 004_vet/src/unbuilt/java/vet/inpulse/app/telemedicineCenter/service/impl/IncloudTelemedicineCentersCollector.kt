/*
 * Turns each incoming authentication into a list of telemedicine center DTOs for a downstream
 * collector. Each center id is converted to a UUID, and the mapped list is logged through the
 * service's logger.
 */
package vet.inpulse.app.telemedicineCenter.service.impl

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.shared.utils.toUuid

// Maps a valid authentication to its telemedicine centers; anything else yields an empty list.
class IncloudTelemedicineCentersCollector(
    private val downstream: FlowCollector<List<IncloudTelemedicineCenterDTO>>,
    private val service: IncloudTelemedicineService
) : FlowCollector<Authentication> {
    override suspend fun emit(value: Authentication) {
        // The safe cast gives null for any non-valid authentication, so the elvis sends an empty
        // list instead; each emit call emits exactly once downstream.
        downstream.emit((value as? Authentication.Valid)?.let { valid ->
            valid.telemedicineCenters.map {
                IncloudTelemedicineCenterDTO(
                    id = it.id.toUuid(),
                    name = it.name,
                    null
                )
            }.also { telemedicineCenters ->
                service.logger.d { telemedicineCentersLogMessage(telemedicineCenters) }
            }
        } ?: emptyList())
    }
}
