/*
 * One NIBP pressure sample with status and timestamp; filter and control fields are optional.
 */
package vet.inpulse.miroza.core.device.data

data class NibpData(
    val sampleId: Int,
    val bloodPressure: Float,
    val status: NibpStatus,
    val timestamp: Long,
    val filter1: Float? = null,
    val filter2: Float? = null,
    val control: Float? = null
)
