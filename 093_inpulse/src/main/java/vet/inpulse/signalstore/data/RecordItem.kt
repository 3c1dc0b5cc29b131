/*
 * Summary of one record: its id, plus optional patient, metadata and finished value.
 */
package vet.inpulse.signalstore.data

import vet.inpulse.core.models.model.RecordMetadata

data class RecordItem(
    val id: String,
    val patient: PatientData?,
    val metadata: RecordMetadata?,
    val finished: Long?
)
