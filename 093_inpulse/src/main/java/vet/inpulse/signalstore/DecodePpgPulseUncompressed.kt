/*
 * Builds PpgPulseData from an uncompressed PPG pulse row, whose data bytes are decoded straight to
 * a Long array of timestamps.
 */
package vet.inpulse.signalstore

import kotlinx.serialization.builtins.nullable
import vet.inpulse.signalstore.data.PpgPulseData
import vet.inpulse.signalstore.data.PpgPulseMetadata

internal fun SignalStore.decodePpgPulseUncompressed(loaded: PpgPulseV1Uncompressed): PpgPulseData =
  PpgPulseData(
    id = loaded.id,
    recordId = loaded.record_id,
    timestamps = loaded.data_.decodeToLongArray(),
    metadata = loaded.meta?.let {
      // Metadata ends up null when the column is null or holds JSON null.
      json.decodeFromString(
        PpgPulseMetadata.serializer().nullable,
        it,
      )
    },
  )
