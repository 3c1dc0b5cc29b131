/*
 * Builds a full ECG record by starting the establishment, patient and both optional veterinarian
 * lookups concurrently in the caller's scope. It then waits for all four before assembling the
 * result.
 */
package vet.inpulse.core.client.persistence.implementation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import vet.inpulse.core.models.model.EcgRecord
import vet.inpulse.core.models.model.FullEcgRecord

internal suspend fun CoroutineScope.loadFullEcgRecordBlock(
    record: EcgRecord,
    repository: ClientDataRepositoryImpl,
): FullEcgRecord {
    val establishmentAsync = async { repository.loadEstablishment(record) }
    val patientAsync = async { repository.loadPatient(record) }
    // A missing id gives null without a lookup, while a failed lookup throws from getOrThrow and
    // surfaces at the matching await.
    val responsibleAsync = async { record.responsibleId?.let { repository.loadVeterinarian(it).getOrThrow() } }
    val requestorAsync = async { record.requestorId?.let { repository.loadVeterinarian(it).getOrThrow() } }

    // All four loads are already running, so the order of these awaits does not change the result.
    val patient = patientAsync.await()
    val establishment = establishmentAsync.await()
    val responsible = responsibleAsync.await()
    val requestor = requestorAsync.await()

    return FullEcgRecord(
        record = record,
        patient = patient,
        clinic = establishment,
        responsible = responsible,
        requestor = requestor,
    )
}
