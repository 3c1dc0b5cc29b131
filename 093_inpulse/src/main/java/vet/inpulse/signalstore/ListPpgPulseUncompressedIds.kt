/*
 * Returns the ids of all uncompressed PPG pulse rows, or an empty list.
 */
package vet.inpulse.signalstore

public suspend fun SignalStore.listPpgPulseUncompressedIds(): List<String> =
    db.queryQueries.listAllPpgPulseUncompressed().executeAsList()
