/*
 * Pairs a storage key name with the type of value it holds.
 */
package vet.inpulse.miroza.core.device.data

data class PersistenceKey(val key: String, val type: PersistenceType)
