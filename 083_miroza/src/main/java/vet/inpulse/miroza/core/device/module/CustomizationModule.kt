/*
 * Contract for reading and writing the device's friendly name, serial number and key-value
 * persistence entries. The companion holds the length rule for these strings.
 */
package vet.inpulse.miroza.core.device.module

import okio.utf8Size
import vet.inpulse.miroza.core.device.data.PersistenceKey
import vet.inpulse.miroza.core.device.data.PersistenceValue

interface CustomizationModule : DeviceModule {
    suspend fun getFriendlyName(): Result<String>

    suspend fun setFriendlyName(friendlyName: String): Result<Boolean>

    suspend fun getSerialNumber(): Result<String>

    suspend fun setSerialNumber(serialNumber: String): Result<Boolean>

    suspend fun getPersistenceKeys(): Result<List<PersistenceKey>>

    suspend fun getPersistenceValue(key: PersistenceKey): Result<PersistenceValue>

    suspend fun setPersistenceValue(value: PersistenceValue): Result<Boolean>

    companion object {
        // The limit counts UTF-8 bytes, not characters.
        const val STRING_MAX_UTF8_LENGTH = 64

        // Counts encoded bytes, so 64 ASCII characters pass, but 33 two-byte characters (66 bytes)
        // fail.
        fun validateString(string: String): Boolean = string.utf8Size() <= STRING_MAX_UTF8_LENGTH
    }
}
