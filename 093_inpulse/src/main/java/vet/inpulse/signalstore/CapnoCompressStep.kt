package vet.inpulse.signalstore

/**
 * Runs one capnography compress step.
 */
internal suspend fun SignalStore.compressCapnoStep() {
    // Delegates entirely to compressCapno; this wrapper adds no logic of its own.
    compressCapno()
}
