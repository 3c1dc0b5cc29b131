package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.shared.utils.toUuid

// Emits whether the current user is the cardiologist of the report request; false when nobody is logged in.
class CardiologistMatchCollector(
    private val downstream: FlowCollector<Boolean>,
    private val model: BaseTelemedicineRemoteReportViewModel
) : FlowCollector<IncloudTelemedicineReportRequestDTO?> {
    /**
     * Reads the current user at each emission, so a later login or logout only takes effect on the
     * next request value.
     */
    override suspend fun emit(value: IncloudTelemedicineReportRequestDTO?) {
        downstream.emit(
            when (val userId = model.authManager.currentUserId.value) {
                // No logged-in user never matches, even when the request also has no cardiologist.
                null -> false
                else -> value?.cardiologistId == userId.toUuid()
            }
        )
    }
}
