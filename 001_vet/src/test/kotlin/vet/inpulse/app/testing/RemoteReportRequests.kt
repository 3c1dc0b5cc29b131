package vet.inpulse.app.testing

import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.registration.viewModels.records.ecg.RequestReportState
import vet.inpulse.app.registration.viewModels.records.ecg.TelemedicineReportRequestController
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.EcgRecord
import vet.inpulse.core.models.model.Patient
import vet.inpulse.signalstore.SignalStore

/** Saves a patient of [species] in the clinic's database, as the patient profile does; its id. */
suspend fun AppTestEnvironment.savePatient(name: String, species: String? = "Cão"): Uuid {
    val now = System.currentTimeMillis()
    // The 12f weight and the null owner id are fixed, so only the name and species vary between
    // callers.
    return koin.get<ClientDataRepository>().savePatient(
        Patient(name, null, null, null, species, null, null, null, 12f, Uuid.random(), null, false, now, 0, null, null)
    ).getOrThrow().id
}

/** A local ECG record of a patient of [species] with an acquired data file, not synced yet (clinic access). */
fun AppTestEnvironment.ecgRecordWithData(species: String? = "Iguana"): Uuid = runBlocking {
    val db = koin.get<ClientDataRepository>()
    val now = System.currentTimeMillis()
    val patient = savePatient("Rex", species)
    // recordStart is 60_000 ms before recordEnd, a one-minute record.
    val record = db.saveEcgRecord(
        EcgRecord(
            refCode = null, drugs = "", comments = "Sopro", requestorId = null, id = Uuid.random(), patientId = patient,
            establishmentId = null, responsibleId = null, recordStart = now - 60_000, recordEnd = now, dataUrl = null,
            dataUploadTimestamp = null, dataHash = null, deleted = false, lastModified = now, serverSyncTime = 0,
            syncError = null, recordExtraData = null, metadata = null, extraData = null,
        )
    ).getOrThrow()
    // Named through SignalStore.toStoreName so the file sits where the record's data is kept for
    // this id.
    db.fileSystem.write(db.recordDataFolder.resolve(SignalStore.toStoreName(record.id))) { writeUtf8("ecg samples") }
    record.id
}

/** The program's report request flow of the ECG record profile for [recordId]. */
fun AppTestEnvironment.reportRequestController(recordId: Uuid): TelemedicineReportRequestController =
    koin.get<TelemedicineReportRequestController> { parametersOf(recordId) }

/** As the signed-in clinic, asks the only linked center for a report on a new record; returns the request id. */
fun AppTestEnvironment.requestReportOnNewRecord(): Uuid = runBlocking {
    val recordId = ecgRecordWithData()
    val controller = reportRequestController(recordId)
    // The centers must be loaded before sendExam sends the exam.
    controller.loadTelemedicineCenters()
    controller.sendExam()
    // check throws IllegalStateException with the current state as its message.
    check(controller.requestReportState.value is RequestReportState.RequestReport.Requested) { controller.requestReportState.value }
    // single() fails unless the record has exactly one remote report.
    koin.get<ClientDataRepository>().observeEcgRemoteReportsFromExam(recordId).first().single().id
}
