package vet.inpulse.core.client.persistence.implementation

import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.NibpResultElement

/**
 * Loads all NIBP results for [recordId] via [loadNibpResults].
 */
internal suspend fun ClientDataRepositoryImpl.nibpListAsync(recordId: Uuid): List<NibpResultElement> =
    loadNibpResults(recordId).getOrThrow()
