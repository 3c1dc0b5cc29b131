/*
 * Loads the compressed PPG pulse row by id, null when absent.
 */
package vet.inpulse.signalstore

internal fun SignalStore.loadPpgPulseCompressedRecord(id: String): PpgPulseV1? =
  db.queryQueries.loadPpgPulse(id).executeAsOneOrNull()
