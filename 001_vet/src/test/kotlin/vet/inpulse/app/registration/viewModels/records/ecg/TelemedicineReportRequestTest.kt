package vet.inpulse.app.registration.viewModels.records.ecg

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import vet.inpulse.app.testing.AppTestEnvironment
import vet.inpulse.app.testing.ecgRecordWithData
import vet.inpulse.app.testing.recordEcgOnTheBoundVirtualMonitor
import vet.inpulse.app.testing.reportRequestController
import vet.inpulse.app.testing.savePatient
import vet.inpulse.app.testing.signInToClinic
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudRequestRemoteReportResponse
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO
import vet.inpulse.core.models.model.TelemedicineReportRequestState
import vet.inpulse.shared.utils.toUuid

/** J11: a clinic asks its telemedicine center for a remote report on an ECG record. */
class TelemedicineReportRequestTest {
    /**
     * Each test gets its own environment; stop closes it after every test, so no state carries
     * over between tests.
     */
    private val program = AppTestEnvironment()

    @AfterTest
    fun stop() = program.close()

    @Test
    fun theRecordIsUploadedAndTheOnlyLinkedCenterIsAskedForAReport(): Unit = runBlocking {
        val clinic = program.signInToClinic()
        val recordId = program.ecgRecordWithData()
        val controller = program.reportRequestController(recordId)

        // sendExam relies on this step: it leaves the state at WaitingCheckout with a center
        // already selected.
        controller.loadTelemedicineCenters()
        // The clinic is linked to one center, which is chosen at once.
        val checkout = assertIs<RequestReportState.WaitingCheckout>(controller.requestReportState.value)
        assertEquals("Central de Telemedicina Exemplo", checkout.requestDetails?.telemedicineName)
        assertEquals("Rex", checkout.requestDetails?.patientName)
        controller.sendExam()

        // The state's toString is the failure message, so a failing run shows which state it
        // stopped in.
        controller.requestReportState.value.let { assertIs<RequestReportState.RequestReport.Requested>(it, it.toString()) }
        // first() takes the flow's current list. single() requires exactly one local request for
        // this record.
        val local = program.koin.get<ClientDataRepository>().observeEcgRemoteReportsFromExam(recordId).first().single()
        assertEquals(TelemedicineReportRequestState.REQUESTED, local.state)
        assertEquals(checkout.selectedTelemedicineCenterId, local.telemedicineCenterId)
        // The center sees the request, with the uploaded data of the record.
        val remote = program.koin.get<IncloudApi>().getReportRequest(clinic.id.toUuid(), local.id).success
        assertNotNull(remote)
        val info = assertIs<EcgRecordInfoDTO.V1>(remote.ecgRecordInfo)
        assertEquals("Rex", info.patientName)
        assertNotNull(info.dataUrl)

        // A center already asked for this record is not offered again.
        val again = program.reportRequestController(recordId)
        again.loadTelemedicineCenters()
        assertEquals(RequestReportState.SelectTelemedicineCenter.Error.NoTelemedicineCenterAvailable, again.requestReportState.value)
    }

    @Test
    fun aRefusedRequestKeepsTheUploadAndRetriesOnlyTheRequest(): Unit = runBlocking {
        program.signInToClinic()
        // Without a species the center refuses the request, after the record was uploaded.
        val recordId = program.ecgRecordWithData(species = null)
        val controller = program.reportRequestController(recordId)
        controller.loadTelemedicineCenters()
        controller.sendExam()

        val refused = assertIs<RequestReportState.RequestReport.Error>(controller.requestReportState.value)
        val error = assertIs<ApiError.EndpointError<*>>(refused.error)
        assertIs<IncloudRequestRemoteReportResponse.Error.RecordPatientHasNoSpecies>(error.cause)
        // A refused request leaves no local request row behind.
        assertEquals(emptyList(), program.koin.get<ClientDataRepository>().observeEcgRemoteReportsFromExam(recordId).first())

        // Still refused on retry, and the state stays on the request step (no new upload).
        controller.tryAgain()
        assertIs<RequestReportState.RequestReport.Error>(controller.requestReportState.value)
    }

    @Test
    fun aRecordJustAcquiredIsRequestedFromItsProfileWithItsData(): Unit = runBlocking {
        program.signInToClinic()
        val profile = EcgRecordProfileViewModel(Uuid.random())
        profile.load(program.savePatient("Rex"))
        // load does not set the patient at once. Recording starts only after the profile has its
        // patient.
        withTimeout(10.seconds) { profile.selectedPatient.first { it != null } }
        program.recordEcgOnTheBoundVirtualMonitor(this, profile)
        // The user looks at the finished record before asking: the open profile follows it.
        withTimeoutOrNull(10.seconds) { profile.originalEntity.first { it?.recordEnd != null } }

        // "Request report" saves the record from the profile, then the request flow sends it.
        val requesting = async(start = CoroutineStart.UNDISPATCHED) { profile.onRequestReport.first() }
        profile.requestReport()
        withTimeout(10.seconds) { requesting.await() }
        val controller = program.reportRequestController(profile.id)
        controller.loadTelemedicineCenters()
        controller.sendExam()

        controller.requestReportState.value.let { assertIs<RequestReportState.RequestReport.Requested>(it, it.toString()) }
        // The saved record is still the finished one, with its uploaded data.
        val record = assertNotNull(program.koin.get<ClientDataRepository>().loadFullEcgRecord(profile.id).getOrThrow()).record
        assertNotNull(record.recordEnd)
        assertNotNull(record.dataUrl)
        // Work launched in this scope, such as by recordEcgOnTheBoundVirtualMonitor, which was
        // given `this`, is cancelled here. Otherwise runBlocking would wait for it to end.
        coroutineContext.cancelChildren()
    }
}
