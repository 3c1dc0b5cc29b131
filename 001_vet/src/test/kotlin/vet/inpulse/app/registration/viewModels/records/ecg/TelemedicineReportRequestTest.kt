package vet.inpulse.app.registration.viewModels.records.ecg

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.testing.AppTestEnvironment
import vet.inpulse.app.testing.signInToClinic
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudRequestRemoteReportResponse
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO
import vet.inpulse.core.models.model.EcgRecord
import vet.inpulse.core.models.model.Patient
import vet.inpulse.core.models.model.TelemedicineReportRequestState
import vet.inpulse.shared.utils.toUuid
import vet.inpulse.signalstore.SignalStore

/** J11: a clinic asks its telemedicine center for a remote report on an ECG record. */
class TelemedicineReportRequestTest {
    private val program = AppTestEnvironment()

    @AfterTest
    fun stop() = program.close()

    /** A local ECG record of a patient of [species] with an acquired data file, not synced yet. */
    private fun ecgRecordWithData(species: String? = "Iguana"): Uuid = runBlocking {
        val db = program.koin.get<ClientDataRepository>()
        val now = System.currentTimeMillis()
        val patient = db.savePatient(
            Patient("Rex", null, null, null, species, null, null, null, 12f, Uuid.random(), null, false, now, 0, null, null)
        ).getOrThrow()
        val record = db.saveEcgRecord(
            EcgRecord(
                refCode = null, drugs = "", comments = "Sopro", requestorId = null, id = Uuid.random(), patientId = patient.id,
                establishmentId = null, responsibleId = null, recordStart = now - 60_000, recordEnd = now, dataUrl = null,
                dataUploadTimestamp = null, dataHash = null, deleted = false, lastModified = now, serverSyncTime = 0,
                syncError = null, recordExtraData = null, metadata = null, extraData = null,
            )
        ).getOrThrow()
        db.fileSystem.write(db.recordDataFolder.resolve(SignalStore.toStoreName(record.id))) { writeUtf8("ecg samples") }
        record.id
    }

    private fun controller(recordId: Uuid) = program.koin.get<TelemedicineReportRequestController> { parametersOf(recordId) }

    @Test
    fun theRecordIsUploadedAndTheOnlyLinkedCenterIsAskedForAReport(): Unit = runBlocking {
        val clinic = program.signInToClinic()
        val recordId = ecgRecordWithData()
        val controller = controller(recordId)

        controller.loadTelemedicineCenters()
        // The clinic is linked to one center, which is chosen at once.
        val checkout = assertIs<RequestReportState.WaitingCheckout>(controller.requestReportState.value)
        assertEquals("Central de Telemedicina Exemplo", checkout.requestDetails?.telemedicineName)
        assertEquals("Rex", checkout.requestDetails?.patientName)
        controller.sendExam()

        controller.requestReportState.value.let { assertIs<RequestReportState.RequestReport.Requested>(it, it.toString()) }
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
        val again = controller(recordId)
        again.loadTelemedicineCenters()
        assertEquals(RequestReportState.SelectTelemedicineCenter.Error.NoTelemedicineCenterAvailable, again.requestReportState.value)
    }

    @Test
    fun aRefusedRequestKeepsTheUploadAndRetriesOnlyTheRequest(): Unit = runBlocking {
        program.signInToClinic()
        // Without a species the center refuses the request, after the record was uploaded.
        val recordId = ecgRecordWithData(species = null)
        val controller = controller(recordId)
        controller.loadTelemedicineCenters()
        controller.sendExam()

        val refused = assertIs<RequestReportState.RequestReport.Error>(controller.requestReportState.value)
        val error = assertIs<ApiError.EndpointError<*>>(refused.error)
        assertIs<IncloudRequestRemoteReportResponse.Error.RecordPatientHasNoSpecies>(error.cause)
        assertEquals(emptyList(), program.koin.get<ClientDataRepository>().observeEcgRemoteReportsFromExam(recordId).first())

        // Still refused on retry, and the state stays on the request step (no new upload).
        controller.tryAgain()
        assertIs<RequestReportState.RequestReport.Error>(controller.requestReportState.value)
    }
}
