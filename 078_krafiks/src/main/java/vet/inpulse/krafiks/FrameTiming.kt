/*
 * Immutable value holding three Long measurements of a frame: endToEnd, record and present.
 */
package vet.inpulse.krafiks

data class FrameTiming(
    val endToEnd: Long,
    val record: Long,
    val present: Long
)
