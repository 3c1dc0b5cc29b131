/*
 * Loads the uncompressed PPG pulse row by id, null when absent.
 */
package vet.inpulse.signalstore

internal fun SignalStore.loadPpgPulseUncompressedRecord(id: String): PpgPulseV1Uncompressed? =
  db.queryQueries.loadPpgPulseWaveformUncompressed(id).executeAsOneOrNull()
