package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import okio.Buffer
import vet.inpulse.app.InpulseSettings
import vet.inpulse.app.shared.analysis.ecg.EcgAnalysisFileCache
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.telemedicineCenter.service.SendReportResult
import vet.inpulse.app.telemedicineCenter.service.TelemedicineService
import vet.inpulse.app.testing.AppTestEnvironment
import vet.inpulse.app.testing.requestReportOnNewRecord
import vet.inpulse.app.testing.signInToClinic
import vet.inpulse.app.testing.changeAccess
import vet.inpulse.app.shared.auth.AccessOption
import vet.inpulse.app.util.generateReportPdfFilePath
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudUnlockRemoteReportRequestError
import vet.inpulse.core.models.model.EcgReport
import vet.inpulse.core.models.model.TelemedicineReportRequestCancelReason
import vet.inpulse.shared.utils.toUuid

/** J12: the telemedicine center's cardiologist takes a clinic's request from the queue and reports it. */
class TelemedicineWorkQueueTest {
    /**
     * The environment starts when the class is constructed, and stop closes it after the test.
     */
    private val program = AppTestEnvironment()

    @AfterTest
    fun stop() = program.close()

    /** The clinic asks for a report; then the same user changes access to the telemedicine center. */
    private fun pendingRequestSeenByTheCenter(): Pair<Uuid, Uuid> = runBlocking {
        val clinic = program.signInToClinic()
        // The returned request id is the one the center's queue is expected to hold.
        val requestId = program.requestReportOnNewRecord()
        // The access change comes after the request exists, so the queue is read under the
        // telemedicine access.
        program.changeAccess(AccessOption.TelemedicineCenter)
        requestId to clinic.id.toUuid()
    }

    @Test
    fun theCardiologistTakesTheRequestAndSendsTheReport(): Unit = runBlocking {
        val (requestId, orgId) = pendingRequestSeenByTheCenter()
        val service = program.koin.get<TelemedicineService>()
        // Exactly this one request must be pending.
        assertEquals(listOf(requestId), service.refreshPendingReportsRequests().getOrThrow().map { it.id })

        // The pending request's detail screen: take (lock) it.
        val detail = TelemedicinePendingReportRequestDetailViewModel(requestId)
        // reportRequestDTO is null until it loads, and first { it != null } ensures the !! only
        // narrows the type.
        val dto = withTimeout(5.seconds) { detail.reportRequestDTO.first { it != null }!! }
        detail.lockRemoteReport()
        // isLockedForMe turns true once the lock belongs to the signed-in cardiologist.
        withTimeout(5.seconds) { detail.isLockedForMe.first { it } }

        // The analysis made its report (conclusion) and its PDF; send them.
        val me = program.koin.get<AuthenticationManager>().currentUserId.value!!.toUuid()
        // The report is for the request's own ECG record, with the current user as author, and its
        // conclusion is checked again in the history.
        val report = EcgReport(dto.ecgRecordInfo.id, System.currentTimeMillis(), me, "Ritmo sinusal", "Sem alterações",
            null, requestId, false, System.currentTimeMillis(), 0, null, null)
        // The report is stored as JSON under the request id in the analysis cache, standing in for
        // the analysis having made it.
        program.koin.get<EcgAnalysisFileCache>().saveEcgAnalysis(requestId, Buffer().writeUtf8(Json.encodeToString(EcgReport.serializer(), report)))
        val settings = program.koin.get<InpulseSettings>()
        // The PDF is only a header string at the program's report path for this request, which is
        // enough for the file to exist.
        settings.fileSystem.write(generateReportPdfFilePath(requestId, settings.ecgReportsTelemedFolder)) { writeUtf8("%PDF-1.4 report") }
        assertEquals(SendReportResult.Success, service.sendReport(requestId, dto.telemedicineCenterId, "Segue o laudo"))

        // It leaves the queue for the history, and the clinic gets the report.
        assertEquals(emptyList(), service.refreshPendingReportsRequests().getOrThrow())
        // single() requires the history to hold just this report.
        val finished = service.refreshFinishedRemoteReports().getOrThrow().single()
        assertEquals("Ritmo sinusal", finished.reportConclusion)
        // The clinic reads the request under its own organization id and must see it as reported,
        // with the same URL.
        val atClinic = program.koin.get<IncloudApi>().getReportRequest(orgId, requestId).success!!
        assertTrue(atClinic.isReported)
        assertEquals(finished.reportUrl, atClinic.reportUrl)
    }

    @Test
    fun onlyTheCardiologistWhoTookARequestCanGiveItBackAndACancelledRequestLeavesTheQueue(): Unit = runBlocking {
        val (requestId, _) = pendingRequestSeenByTheCenter()
        val service = program.koin.get<TelemedicineService>()
        val dto = service.refreshPendingReportsRequests().getOrThrow().single()

        // Nobody has it yet: giving it back is refused as already unlocked.
        val notTaken = service.unlockRemoteReport(requestId, dto.telemedicineCenterId, "Paciente errado")
        // The cast fails the test if the refusal is any error other than an endpoint error, and
        // the cause must be AlreadyUnlocked.
        assertEquals(IncloudUnlockRemoteReportRequestError.AlreadyUnlocked, (notTaken.error as ApiError.EndpointError).cause)

        assertTrue(service.lockRemoteReport(requestId, dto.telemedicineCenterId).success != null)
        // The service's pending list must show the lock right after lockRemoteReport, without
        // another refresh.
        assertTrue(service.pendingReportRequests.value.single().isLocked())
        assertTrue(service.unlockRemoteReport(requestId, dto.telemedicineCenterId, "Paciente errado").success != null)

        // The cancel carries a reason and a free-text note, and toString is the message if it
        // fails.
        val cancel = service.cancelRemoteReportRequest(requestId, dto.telemedicineCenterId, TelemedicineReportRequestCancelReason.BAD_QUALITY, "Sinal com muito ruído")
        assertTrue(cancel.success != null, cancel.toString())
        // Once cancelled, the request is gone from the refreshed queue.
        assertEquals(emptyList(), service.refreshPendingReportsRequests().getOrThrow())
        // Sending a report for it now fails: it is no longer in the queue.
        assertIs<SendReportResult.Failed>(service.sendReport(requestId, dto.telemedicineCenterId, "x"))
    }
}
