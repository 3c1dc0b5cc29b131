/*
 * Maps each incoming report to whether its cardiologist is the signed-in user and passes that
 * Boolean downstream. It reads the user id from the view model's auth manager on every emission.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.shared.utils.toUuid

class CardiologistMatchCollector<T>(
    private val downstream: FlowCollector<Boolean>,
    private val viewModel: BaseTelemedicineRemoteReportViewModel,
) : FlowCollector<T> {

    override suspend fun emit(report: T) {
        // The user id is read at each emit, so a later sign-in or sign-out changes only the
        // results for later reports.
        val currentUserId = viewModel.authManager.currentUserId.value
        // No signed-in user never matches the report's cardiologist
        val matches = if (currentUserId == null) {
            false
        } else {
            (report as IncloudTelemedicineReportRequestDTO?)?.cardiologistId == currentUserId.toUuid()
        }
        downstream.emit(matches)
    }
}
