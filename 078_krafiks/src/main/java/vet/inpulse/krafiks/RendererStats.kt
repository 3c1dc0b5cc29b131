/*
 * Immutable value holding two renderer description strings and five Long timing or upload
 * counters.
 */
package vet.inpulse.krafiks

/**
 * Every field defaults to empty or zero, so callers may set only some values.
 */
data class RendererStats(
    val rendererBackend: String = "",
    val adapterInfo: String = "",
    val frameTimeNanos: Long = 0,
    val betweenFramesNanos: Long = 0,
    val recordTimeNanos: Long = 0,
    val presentTimeNanos: Long = 0,
    val dataUploaded: Long = 0,
)
