/*
 * Returns the ids of all uncompressed Temp rows, or an empty list.
 */
package vet.inpulse.signalstore

public suspend fun SignalStore.listTempUncompressedIds(): List<String> =
    db.queryQueries.listAllTempUncompressed().executeAsList()
