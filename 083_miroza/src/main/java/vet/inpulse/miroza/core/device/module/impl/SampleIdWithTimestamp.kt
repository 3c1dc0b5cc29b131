package vet.inpulse.miroza.core.device.module.impl

data class SampleIdWithTimestamp(
    val sampleId: Int,
    val timestamp: Long
) {
    /**
     * Zero or negative ids count as uninitialized; the timestamp is never consulted.
     */
    val isInitialized: Boolean
        get() = sampleId > 0
}
