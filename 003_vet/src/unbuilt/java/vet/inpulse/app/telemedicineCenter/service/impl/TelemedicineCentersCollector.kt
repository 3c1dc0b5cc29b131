/*
 * Maps each authentication value to the telemedicine centers it carries and emits that list
 * downstream.
 */
package vet.inpulse.app.telemedicineCenter.service.impl

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.shared.utils.toUuid

internal class TelemedicineCentersCollector(
    private val downstream: FlowCollector<List<IncloudTelemedicineCenterDTO>>,
    private val service: IncloudTelemedicineService
): FlowCollector<Authentication> {
    override suspend fun emit(value: Authentication) {
        // Only Authentication.Valid yields centers; any other value gives an empty list. Each id
        // goes through toUuid, the third DTO field is null, and only a valid case is logged.
        val centers = (value as? Authentication.Valid)?.let { authentication ->
            authentication
                .telemedicineCenters
                .map { tc ->
                    IncloudTelemedicineCenterDTO(
                        tc.id.toUuid(),
                        tc.name,
                        null
                    )
                }
                .also { tcs -> service.logger.d(TelemedicineCentersMessage(tcs)) }
        } ?: listOf()
        // Emits for every upstream value, including the empty list.
        downstream.emit(centers)
    }
}
