package vet.inpulse.signalstore

/** Count ECG waveform chunks for a waveform ID. Null if none found. */
internal fun SignalStore.countEcgWaveformChunks(waveformId: String): Long? =
    db.queryQueries.countChunksFromEcgWaveform(waveformId).executeAsOneOrNull()
