/*
 * Emits one Boolean for each upstream request: whether its cardiologistId equals the current user
 * id taken from the view model's authManager.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.shared.utils.toUuid

class CardiologistMatchCollector<T>(
    private val downstream: FlowCollector<Boolean>,
    private val viewModel: BaseTelemedicineRemoteReportViewModel,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val request = value as IncloudTelemedicineReportRequestDTO?
        // Without a signed-in user nothing matches
        val userId = viewModel.authManager.currentUserId.value
        // The user id is read again on each emission and compared as the value returned by toUuid,
        // so sign-in changes affect later values.
        downstream.emit(
            if (userId == null) false
            else request?.cardiologistId == userId.toUuid()
        )
    }
}
