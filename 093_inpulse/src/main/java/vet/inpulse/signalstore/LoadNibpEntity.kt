/*
 * Loads the NIBP row for waveformId, or null when none exists.
 */
package vet.inpulse.signalstore

fun SignalStore.loadNibpEntity(waveformId: String): NibpV1? =
        db.queryQueries.loadNibp(waveformId).executeAsOneOrNull()
