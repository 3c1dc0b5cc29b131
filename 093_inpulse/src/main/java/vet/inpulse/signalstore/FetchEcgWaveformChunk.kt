package vet.inpulse.signalstore

/** Load one ECG waveform chunk row synchronously. Throws if not found. */
internal fun SignalStore.fetchEcgWaveformChunk(waveformId: String, c: Long): EcgDataV1 =
    db.queryQueries.loadEcgWaveformData(waveformId, c).executeAsOne()
