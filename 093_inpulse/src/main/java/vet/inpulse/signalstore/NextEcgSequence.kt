/*
 * The next sequence is the waveform's stored chunk count, so 3 chunks gives 3 and no row gives 0.
 */
package vet.inpulse.signalstore

internal suspend fun SignalStore.nextEcgSequence(waveformId: String): Long =
    db.queryQueries.countChunksFromEcgWaveform(waveformId)
        .executeAsOneOrNull()
        ?: 0
