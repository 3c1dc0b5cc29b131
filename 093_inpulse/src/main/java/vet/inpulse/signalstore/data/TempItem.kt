/*
 * Wraps only the identifier string of a temperature entry.
 */
package vet.inpulse.signalstore.data

data class TempItem(val id: String)
