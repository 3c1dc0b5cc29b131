package vet.inpulse.signalstore

// Header row of the ECG waveform, or null when none is stored.
fun SignalStore.loadEcgHeader(waveformId: String): EcgV1? =
    db.queryQueries.loadEcgWaveform(waveformId).executeAsOneOrNull()
