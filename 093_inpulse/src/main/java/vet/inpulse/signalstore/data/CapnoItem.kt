/*
 * Carries only a String id, with no samples attached.
 */
package vet.inpulse.signalstore.data

data class CapnoItem(
    val id: String,
)
