package vet.inpulse.signalstore

import kotlinx.serialization.builtins.nullable
import vet.inpulse.signalstore.data.PpgPulseData
import vet.inpulse.signalstore.data.PpgPulseMetadata

/**
 * Uncompressed timestamps are read straight from the raw data bytes.
 */
private fun SignalStore.decodePpgPulseUncompressed(loaded: PpgPulseV1Uncompressed): PpgPulseData =
  PpgPulseData(
    id = loaded.id,
    record_id = loaded.record_id,
    timestamps = decodeToLongArray(loaded.data_),
    metadata = loaded.meta?.let {
      // Nullable serializer lets a stored JSON null yield null metadata.
      json.decodeFromString(
        PpgPulseMetadata.serializer().nullable,
        it,
      )
    },
  )
