/*
 * Builds Spo2Data from a compressed SpO2 row by decoding timestamps and float values separately,
 * then pairing them by index into samples.
 */
package vet.inpulse.signalstore

import java.util.ArrayList

import vet.inpulse.core.models.record_data.Spo2Sample
import vet.inpulse.signalstore.data.Spo2Data

internal fun SignalStore.decodeSpo2Compressed(loaded: Spo2V1): Spo2Data {
  val ts = loadTimestamps(loaded.timestamp_storage, loaded.timestamp)
  val (vals, dataSize) = loaded.spo2_storage.readFloatArray(loaded.spo2)
  // Uses the shorter series, so 10 timestamps and 8 values give 8 samples.
  val n = minOf(ts.size, dataSize)
  val samples = ArrayList<Spo2Sample>(n)
  for (i in 0 until n) samples.add(Spo2Sample(ts[i], vals[i]))
  return Spo2Data(
    id = loaded.id,
    recordId = loaded.record_id,
    meta = loaded.meta,
    spo2 = samples,
  )
}
