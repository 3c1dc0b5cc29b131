/*
 * Pairs per-lead ECG sample arrays with optional per-sample lead-off bits.
 */
package vet.inpulse.signalstore

data class SignalStoreEcgChannels(
    val data: List<FloatArray>,
    val leadOff: List<Int>?
)
