package vet.inpulse.signalstore

/**
 * Runs one SpO2 compress step.
 */
internal suspend fun SignalStore.compressSpo2Step() {
    // Delegates entirely to compressSpo2; this wrapper adds no logic of its own.
    compressSpo2()
}
