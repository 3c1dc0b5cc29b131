/*
 * Holds one temperature sample at a timestamp; v1 and v2 default to zero when omitted.
 */
package vet.inpulse.core.models.record_data

data class TempSample(
    val timestamp: Long,
    val t1: Float,
    val t2: Float,
    val v1: Float = 0.0f,
    val v2: Float = 0.0f
)
