package vet.inpulse.app.registration.viewModels.records.ecg

import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.StateFlow

interface TelemedicineReportRequestController {
    val recordId: Uuid

    /**
     * Callers observe this for progress; the suspend actions below report their outcome through it
     * rather than by return value.
     */
    val requestReportState: StateFlow<RequestReportState>

    /** Loads the telemedicine centers available for the request. */
    suspend fun loadTelemedicineCenters()

    /** `choose` action: logic to call when user selects any center in the list
     * @param telemedicineCenterId id for the center user selects to get report from
     */
    suspend fun selectTelemedicineCenter(telemedicineCenterId: Uuid)
    /** `send` action: logic to call when user decides to send the exam to the telemedicine center */
    suspend fun sendExam()

    /**
     * Retries after a failed step; the state to retry is read from requestReportState.
     */
    suspend fun tryAgain()
}
