/*
 * Wraps only the identifier string of an SpO2 entry.
 */
package vet.inpulse.signalstore.data

data class Spo2Item(val id: String)
