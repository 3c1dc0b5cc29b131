/*
 * Resolves the second auxiliary veterinarian of an anesthetic record, returning null when the
 * record has no such id.
 */
package vet.inpulse.core.client.persistence.implementation

import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.model.Veterinarian

internal suspend fun ClientDataRepositoryImpl.aux2Async(record: AnestheticRecord): Veterinarian? {
    val id = record.auxiliary2Id ?: return null
    // A failed load throws to the caller instead of returning null.
    return loadVeterinarian(id).getOrThrow()
}
