/*
 * Loads the uncompressed SpO2 row by id, null when absent.
 */
package vet.inpulse.signalstore

internal fun SignalStore.loadSpo2UncompressedRecord(id: String): Spo2V1Uncompressed? =
  db.queryQueries.loadSpo2WaveformUncompressed(id).executeAsOneOrNull()
