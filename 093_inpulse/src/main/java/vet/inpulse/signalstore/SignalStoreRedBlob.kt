/*
 * Encodes a red float array into bytes using the given storage.
 */
package vet.inpulse.signalstore

internal fun storeRedBlob(storage: Storage, red: FloatArray): ByteArray = storage.storeFloatArray(red)
