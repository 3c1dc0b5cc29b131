/*
 * Holds the raw cuff pressure, the deflation start index and the derived deflation, oscillometry
 * and envelope signals.
 */
package vet.inpulse.core.models.record_data

data class NibpOscillometryData(
    val rawBloodPressure: List<Float>,
    val startDeflationIndex: Int,
    val deflation: FloatArray,
    val oscillometry: FloatArray,
    val roughEnvelope: FloatArray,
    val envelope: FloatArray,
)
