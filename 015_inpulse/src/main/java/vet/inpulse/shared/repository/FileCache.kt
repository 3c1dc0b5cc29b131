/*
 * Contract for a store of byte sources addressed by key, used by CacheRepository.
 */
package vet.inpulse.shared.repository

import okio.Source

interface FileCache {

    suspend fun readFromCache(key: String?): Source?

    suspend fun writeToCache(key: String, content: Source)

    suspend fun removeFromCache(key: String)

}
