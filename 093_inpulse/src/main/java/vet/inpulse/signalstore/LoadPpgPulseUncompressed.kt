/*
 * Loads one uncompressed PPG pulse row by id; executeAsOne throws unless exactly one matches.
 */
package vet.inpulse.signalstore

public suspend fun SignalStore.loadPpgPulseUncompressed(id: String): PpgPulseV1Uncompressed =
    db.queryQueries.loadPpgPulseWaveformUncompressed(id).executeAsOne()
