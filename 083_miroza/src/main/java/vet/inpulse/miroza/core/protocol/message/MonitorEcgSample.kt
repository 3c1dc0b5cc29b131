package vet.inpulse.miroza.core.protocol.message

/**
 * Data class containing a single ECG sample.
 */
data class MonitorEcgSample(val leadOff: Byte, val lead1: Int, val lead2: Int, val lead3: Int)
