/*
 * Pairs a monitor event's id with the id of the record that owns it.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic.trans.events

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
data class MonitorEventId(
    val eventId: Uuid,
    val recordId: Uuid,
)
