/*
 * Lightweight NIBP entry reference holding only its id and timestamp.
 */
package vet.inpulse.signalstore.data

data class NibpItem(
    val id: String,
    val timestamp: Long
)
