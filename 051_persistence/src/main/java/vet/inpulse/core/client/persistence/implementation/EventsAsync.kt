package vet.inpulse.core.client.persistence.implementation

import kotlin.uuid.Uuid
import vet.inpulse.core.models.model.MonitorEventElement

/**
 * Loads all monitor events for [recordId] via [loadMonitorEvents].
 */
internal suspend fun ClientDataRepositoryImpl.eventsAsync(recordId: Uuid): List<MonitorEventElement> =
    loadMonitorEvents(recordId).getOrThrow()
