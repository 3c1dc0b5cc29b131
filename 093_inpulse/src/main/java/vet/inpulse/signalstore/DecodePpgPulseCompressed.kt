/*
 * Builds PpgPulseData from a compressed PPG pulse row, expanding its timestamps through
 * loadTimestamps according to the row's storage field.
 */
package vet.inpulse.signalstore

import kotlinx.serialization.builtins.nullable
import vet.inpulse.signalstore.data.PpgPulseData
import vet.inpulse.signalstore.data.PpgPulseMetadata

internal fun SignalStore.decodePpgPulseCompressed(loaded: PpgPulseV1): PpgPulseData =
  PpgPulseData(
    id = loaded.id,
    recordId = loaded.record_id,
    timestamps = loadTimestamps(loaded.storage, loaded.data_),
    metadata = loaded.meta?.let {
      // A null meta column skips parsing; a JSON null also yields null metadata.
      json.decodeFromString(
        PpgPulseMetadata.serializer().nullable,
        it,
      )
    },
  )
