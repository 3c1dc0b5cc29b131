/*
 * Looks up the establishment an ECG record references, returning null when it has none; a failed
 * lookup throws.
 */
package vet.inpulse.core.client.persistence.implementation

import vet.inpulse.core.models.model.EcgRecord
import vet.inpulse.core.models.model.Establishment

internal suspend fun ClientDataRepositoryImpl.loadEstablishment(record: EcgRecord): Establishment? =
    record.establishmentId?.let { loadEstablishment(it).getOrThrow() }
