/*
 * Joins the timestamps of every EcgPulse waveform listed for a record into one list, in key order.
 */
package vet.inpulse.core.client.persistence.implementation

import kotlin.uuid.Uuid

import vet.inpulse.signalstore.SignalStore

internal suspend fun loadEcgPulseTimestamps(store: SignalStore, recordId: Uuid): List<Long> {
    val keys = store.listEcgPulseWaveformsFromRecord(recordId.toString())
    // Null loads or timestamps are dropped.
    return keys.mapNotNull { key -> store.loadEcgPulse(key.id)?.timestamps?.asList() }.flatten()
}
