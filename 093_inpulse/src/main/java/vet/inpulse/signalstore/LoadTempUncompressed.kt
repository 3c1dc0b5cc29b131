/*
 * Loads one uncompressed Temp row by id; executeAsOne throws unless exactly one matches.
 */
package vet.inpulse.signalstore

public suspend fun SignalStore.loadTempUncompressed(id: String): TempV1Uncompressed =
    db.queryQueries.loadTempWaveformUncompressed(id).executeAsOne()
