package vet.inpulse.signalstore

// Total sample count stored for [waveformId], or null when the query yields no row.
fun SignalStore.loadTotalEcgSamples(waveformId: String): Long? =
  db.queryQueries.totalEcgSamples(waveformId).executeAsOneOrNull()?.sum
