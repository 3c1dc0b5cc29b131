/*
 * Keeps cached files as byte arrays in a deque ordered most recently used first, with a total
 * capped at maxCacheSize bytes. Writes drain the source, evict from the tail until the new entry
 * fits, then insert it at the head. Reads move a hit to the head and return a fresh Buffer copy.
 * One reentrant lock guards the deque, including the nested helper calls.
 */
package vet.inpulse.shared.repository.impl

import okio.Buffer
import okio.Source
import okio.buffer

import vet.inpulse.shared.repository.FileCache

class InMemoryFileCache(
    private val maxCacheSize: Long = 20.MB,
) : FileCache {

    private val cache = ArrayDeque<Entry>()

    private val lock = Any()

    override suspend fun writeToCache(key: String, content: Source) = synchronized(lock) {
        val temp = Buffer()
        content.buffer().use { temp.writeAll(it) }
        val len = temp.size
        // Content at or above the limit is not cached, and empty content fails the require in
        // evictCache.
        if (len < maxCacheSize) {
            evictCache(len)
            val entry = Entry(key, len, temp.readByteArray())
            moveToFirst(entry)
        }
    }

    override suspend fun removeFromCache(key: String) {
        synchronized(lock) {
            cache.removeAll { it.key == key }
        }
    }

    override suspend fun readFromCache(key: String?): Source? = synchronized(lock) {
        if (key == null) return null
        val entry = cache.firstOrNull { it.key == key } ?: return null
        moveToFirst(entry)
        Buffer().apply { write(entry.data) }
    }

    fun totalEntries() = synchronized(lock) { cache.size }

    private fun totalCacheSize() = synchronized(lock) {
        cache.sumOf { it.size.toInt() }.toLong()
    }

    private fun evictCache(minimumSpace: Long) = synchronized(lock) {
        require(minimumSpace > 0)
        // With a 20 MB limit and a 5 MB entry, tail entries are dropped until at most 15 MB
        // remain.
        val maxDesiredLen = maxCacheSize - minimumSpace
        while (totalCacheSize() > maxDesiredLen) {
            cache.removeLast()
        }
    }

    private fun moveToFirst(entry: Entry) = synchronized(lock) {
        cache.remove(entry)
        cache.addFirst(entry)
    }

    private data class Entry(
        val key: String,
        val size: Long,
        val data: ByteArray,
    ) {
        // Entries are identified by key only, so a rewrite replaces the previous entry.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Entry) return false
            return key == other.key
        }

        override fun hashCode(): Int = key.hashCode()
    }

}
