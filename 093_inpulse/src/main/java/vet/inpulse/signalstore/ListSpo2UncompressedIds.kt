/*
 * Returns the ids of all uncompressed SpO2 rows, or an empty list.
 */
package vet.inpulse.signalstore

public suspend fun SignalStore.listSpo2UncompressedIds(): List<String> =
    db.queryQueries.listAllSpo2Uncompressed().executeAsList()
