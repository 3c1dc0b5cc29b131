/*
 * Fetches the surgeon of an anesthetic record, returning null when no surgeon id is set; a failed
 * lookup throws.
 */
package vet.inpulse.core.client.persistence.implementation

import vet.inpulse.core.models.model.AnestheticRecord
import vet.inpulse.core.models.model.Veterinarian

internal suspend fun ClientDataRepositoryImpl.loadSurgeon(record: AnestheticRecord): Veterinarian? =
    record.surgeonId?.let { loadVeterinarian(it).getOrThrow() }
