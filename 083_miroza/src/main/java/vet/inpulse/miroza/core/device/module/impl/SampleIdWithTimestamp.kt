package vet.inpulse.miroza.core.device.module.impl

data class SampleIdWithTimestamp(
    val sampleId: Int,
    val timestamp: Long
) {
    /**
     * Negative ids (the -1 set before the first packet) count as uninitialized, so a stream whose
     * first sample id is 0 keeps its reference; the timestamp is never consulted.
     */
    val isInitialized: Boolean
        get() = sampleId >= 0
}
