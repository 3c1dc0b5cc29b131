package vet.inpulse.core.client.persistence.implementation

import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.DrugInfusionElement

/**
 * Loads all drug infusions for [recordId] via [loadDrugInfusions].
 */
internal suspend fun ClientDataRepositoryImpl.drugListAsync(recordId: Uuid): List<DrugInfusionElement> =
    loadDrugInfusions(recordId).getOrThrow()
