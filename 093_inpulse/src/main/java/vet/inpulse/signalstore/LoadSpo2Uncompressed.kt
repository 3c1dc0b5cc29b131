/*
 * Loads one uncompressed SpO2 row by id; executeAsOne throws unless exactly one matches.
 */
package vet.inpulse.signalstore

public suspend fun SignalStore.loadSpo2Uncompressed(id: String): Spo2V1Uncompressed =
    db.queryQueries.loadSpo2WaveformUncompressed(id).executeAsOne()
