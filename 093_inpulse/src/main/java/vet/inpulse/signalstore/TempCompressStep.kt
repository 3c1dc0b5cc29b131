package vet.inpulse.signalstore

/**
 * Runs one temperature compress step.
 */
internal suspend fun SignalStore.compressTempStep() {
    // Delegates entirely to compressTemp; this wrapper adds no logic of its own.
    compressTemp()
}
