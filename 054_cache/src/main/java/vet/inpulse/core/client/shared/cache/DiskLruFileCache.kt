/*
 * Adapts the okio-based DiskLruCache to the FileCache interface, storing each entry under the MD5
 * hex digest of its string key. Reads return a Source from an entry snapshot, writes copy a Source
 * into an editor and commit it, and removals delete the hashed key. All three share one
 * DiskLruCache built in the constructor.
 */
package vet.inpulse.core.client.shared.cache

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.use
import okio.ByteString.Companion.encodeUtf8
import okio.FileSystem
import okio.Path
import okio.Source
import okio.buffer
import vet.inpulse.core.client.shared.cache.internal.DiskLruCache
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.shared.log.getCoreLogModule
import vet.inpulse.shared.repository.FileCache

class DiskLruFileCache(
    folder: Path,
    fileSystem: FileSystem = FileSystem.SYSTEM,
    size: Long = 1024 * 1024 * 10,
) : FileCache {
    /**
     * The default size argument is 1024 * 1024 * 10 = 10,485,760 bytes.
     */
    private val cache: DiskLruCache = DiskLruCache(fileSystem, folder, 1, 1, size)
    private val logger: LoggerInterface = getCoreLogModule().getLogger(this::class)

    // Entries are stored under the MD5 hex digest of the caller's key.
    private fun key(s: String) = s.encodeUtf8().md5().hex()

    override suspend fun readFromCache(key: String?): Source? {
        if (key == null) return null
        // A missing entry yields null, as a null key does; this lookup runs on the caller's
        // dispatcher, not Dispatchers.IO.
        val snapshot = cache[key(key)] ?: return null
        return withContext(Dispatchers.IO) {
            snapshot.getSource(0)
        }
    }

    override suspend fun writeToCache(key: String, content: Source) {
        val editor = cache.edit(key(key)) ?: return
        withContext(Dispatchers.IO) {
            try {
                // Both buffers are closed by use before commit, so every copied byte is flushed to
                // the sink first.
                editor.newSink(0).buffer().use { dest ->
                    content.buffer().use {
                        dest.writeAll(it)
                    }
                }
                editor.commit()
            } catch (exception: Exception) {
                logger.w(exception) { "Error writing to cache for key=$key" }
                // A failure while copying or committing is logged and the edit is aborted instead
                // of rethrown.
                editor.abort()
            }
        }
    }

    override suspend fun removeFromCache(key: String) {
        withContext(Dispatchers.IO) {
            cache.remove(key(key))
        }
    }

    fun isClosed(): Boolean = cache.isClosed()

    internal fun close() {
        cache.close()
    }
}
