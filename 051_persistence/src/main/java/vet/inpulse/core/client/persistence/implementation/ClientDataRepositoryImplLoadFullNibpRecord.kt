/*
 * Builds a FullNibpRecord for one NIBP record by starting five repository loads at once in the
 * caller's coroutine scope, then awaiting each into a single object. Loads unwrapped with
 * getOrThrow throw their failure inside the async block, and that failure surfaces when the result
 * is awaited.
 */
package vet.inpulse.core.client.persistence.implementation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.FullNibpRecord
import vet.inpulse.core.models.model.NibpCalculator
import vet.inpulse.core.models.model.NibpRecord
import vet.inpulse.core.models.record_data.NibpCalculatorOutput

@OptIn(ExperimentalUuidApi::class)
internal suspend fun CoroutineScope.loadFullNibpRecord(
    repository: ClientDataRepositoryImpl,
    record: NibpRecord,
    recordId: Uuid,
    nibpCalculator: NibpCalculator,
): FullNibpRecord {
    val establishment = async { repository.loadNibpEstablishment(record) }
    // A null patientId skips the query and leaves patient null; responsibleId below works the same
    // way.
    val patient = async { record.patientId?.let { repository.loadFullPatient(it).getOrThrow() } }
    val responsible =
        async { record.responsibleId?.let { repository.loadVeterinarian(it).getOrThrow() } }
    val results = async { repository.loadNibpResults(recordId).getOrThrow() }
    val chosenMeasurementDeferred =
        async { repository.loadChosenNibpMeasurement(record, recordId, nibpCalculator) }

    // Awaiting in argument order only sets the order of the reads, since all loads already run in
    // parallel, so the total time follows the slowest load.
    return FullNibpRecord(
        record = record,
        patient = patient.await(),
        clinic = establishment.await(),
        responsible = responsible.await(),
        nibpResults = results.await(),
        chosenMeasurement = chosenMeasurementDeferred.await(),
    )
}
