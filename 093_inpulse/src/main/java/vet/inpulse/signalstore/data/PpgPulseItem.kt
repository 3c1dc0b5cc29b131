/*
 * Wraps a single string id and carries no other data.
 */
package vet.inpulse.signalstore.data

data class PpgPulseItem(val id: String)
