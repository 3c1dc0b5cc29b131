/*
 * Loads the compressed SpO2 row by id, null when absent.
 */
package vet.inpulse.signalstore

internal fun SignalStore.loadSpo2CompressedRecord(id: String): Spo2V1? =
  db.queryQueries.loadSpo2(id).executeAsOneOrNull()
