/*
 * Fetches the full patient an ECG record names, returning null without a patient id; a failed
 * lookup throws.
 */
package vet.inpulse.core.client.persistence.implementation

import vet.inpulse.core.models.model.EcgRecord
import vet.inpulse.core.models.model.FullPatient

internal suspend fun ClientDataRepositoryImpl.loadPatient(record: EcgRecord): FullPatient? =
    record.patientId?.let { loadFullPatient(it).getOrThrow() }
