/*
 * Joins the timestamps of every PpgPulse waveform listed for a record into one list, in key order.
 */
package vet.inpulse.core.client.persistence.implementation

import kotlin.uuid.Uuid

import vet.inpulse.signalstore.SignalStore

internal suspend fun loadPpgPulseTimestamps(store: SignalStore, recordId: Uuid): List<Long> {
    val keys = store.listPpgPulseWaveformsFromRecord(recordId.toString())
    // Null loads or timestamps are dropped.
    return keys.mapNotNull { key -> store.loadPpgPulse(key.id)?.timestamps?.asList() }.flatten()
}
