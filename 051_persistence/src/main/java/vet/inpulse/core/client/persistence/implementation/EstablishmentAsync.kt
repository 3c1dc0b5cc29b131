/*
 * Resolves the establishment that an anesthetic record points to; a record without an
 * establishment id yields null.
 */
package vet.inpulse.core.client.persistence.implementation

import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.model.Establishment

internal suspend fun ClientDataRepositoryImpl.establishmentAsync(record: AnestheticRecord): Establishment? {
    val id = record.establishmentId ?: return null
    // A failed load throws to the caller instead of returning null.
    return loadEstablishment(id).getOrThrow()
}
