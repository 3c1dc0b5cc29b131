/*
 * Carries only a String id, the same shape as CapnoItem.
 */
package vet.inpulse.signalstore.data

data class EcgPulseItem(
    val id: String,
)
