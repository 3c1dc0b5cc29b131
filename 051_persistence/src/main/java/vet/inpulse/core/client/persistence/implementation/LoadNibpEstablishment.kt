/*
 * Resolves a NIBP record's establishment, returning null when the record has no establishment id
 * and throwing if the lookup fails.
 */
package vet.inpulse.core.client.persistence.implementation

import vet.inpulse.core.models.model.Establishment
import vet.inpulse.core.models.model.NibpRecord

internal suspend fun ClientDataRepositoryImpl.loadNibpEstablishment(record: NibpRecord): Establishment? {
    return record.establishmentId?.let { loadEstablishment(it).getOrThrow() }
}
