/*
 * Resolves the responsible veterinarian of an anesthetic record, or returns null when the record
 * names none.
 */
package vet.inpulse.core.client.persistence.implementation

import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.model.Veterinarian

internal suspend fun ClientDataRepositoryImpl.responsibleAsync(record: AnestheticRecord): Veterinarian? {
    val id = record.responsibleId ?: return null
    // A failed lookup throws to the caller rather than being turned into null.
    return loadVeterinarian(id).getOrThrow()
}
