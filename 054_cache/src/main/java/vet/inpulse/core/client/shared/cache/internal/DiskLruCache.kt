package vet.inpulse.core.client.shared.cache.internal

import okio.FileSystem
import okio.Path
import okio.Sink
import okio.Source

/**
 * Disk cache of up to [maxSize] bytes in [directory], evicting the least recently used entries
 * first. Each entry has [valueCount] values, stored as the files `<key>.<index>`; an edit writes
 * `<key>.<index>.tmp` files that are moved into place on commit, so readers never see a partial
 * value. Entries found on disk at open are ordered by their last write. A directory written with
 * another [appVersion] or [valueCount] is emptied.
 */
internal class DiskLruCache(
    private val fileSystem: FileSystem,
    private val directory: Path,
    private val appVersion: Int,
    private val valueCount: Int,
    private val maxSize: Long,
) {
    /** Entry sizes in access order, least recently used first. */
    private val entries = LinkedHashMap<String, Long>(0, 0.75f, true)
    /**
     * Keys with an open Editor. A key is in here at most once, which is how edit refuses a second
     * editor, and trimToSize never evicts these keys.
     */
    private val editing = mutableSetOf<String>()
    /**
     * Sum of the byte sizes held in entries; every put and remove on entries changes it by the
     * same amount.
     */
    private var size = 0L
    private var closed = false

    init {
        require(valueCount > 0) { "valueCount <= 0" }
        require(maxSize > 0) { "maxSize <= 0" }
        open()
    }

    private fun open() {
        fileSystem.createDirectories(directory)
        val versionFile = directory / VERSION_FILE
        // For example, appVersion 3 and valueCount 2 give "3 2".
        val version = "$appVersion $valueCount"
        val stored = if (fileSystem.exists(versionFile)) fileSystem.read(versionFile) { readUtf8() } else null
        if (stored != version) {
            // A missing version file also lands here, so a first open starts from an empty
            // directory.
            fileSystem.list(directory).forEach { fileSystem.deleteRecursively(it) }
            fileSystem.write(versionFile) { writeUtf8(version) }
            return
        }
        // Leftovers of edits that never committed are dropped; complete entries are kept.
        val files = fileSystem.list(directory).filter { it.name != VERSION_FILE }
        files.filter { it.name.endsWith(TMP_SUFFIX) }.forEach { fileSystem.delete(it) }
        // Grouping by the name up to the last dot keeps keys that contain dots, so "a.b.0" belongs
        // to "a.b". Sorting by last write puts the oldest entry first in access order, so it is
        // evicted first.
        files.filterNot { it.name.endsWith(TMP_SUFFIX) }
            .groupBy { it.name.substringBeforeLast('.') }
            .mapNotNull { (key, paths) ->
                if (paths.size != valueCount) {
                    // Fewer or more files than valueCount means a partial entry, so all of its
                    // files are deleted.
                    paths.forEach { fileSystem.delete(it) }
                    return@mapNotNull null
                }
                val metadata = paths.map { fileSystem.metadata(it) }
                Triple(key, metadata.sumOf { it.size ?: 0L }, metadata.maxOf { it.lastModifiedAtMillis ?: 0L })
            }
            .sortedBy { it.third }
            .forEach { (key, entrySize, _) ->
                entries[key] = entrySize
                size += entrySize
            }
        // Entries written under a larger maxSize may not fit the current one.
        trimToSize()
    }

    private fun cleanFile(key: String, index: Int) = directory / "$key.$index"

    private fun dirtyFile(key: String, index: Int) = directory / "$key.$index$TMP_SUFFIX"

    /** Returns the entry for [key], or null when there is none; reading marks it recently used. */
    @Synchronized
    operator fun get(key: String): Snapshot? {
        check(!closed) { "cache is closed" }
        // The map is access-ordered, so this lookup also moves key to the most recently used end.
        entries[key] ?: return null
        return Snapshot(key)
    }

    /** Returns an editor for [key], or null when another edit of that key is in progress. */
    @Synchronized
    fun edit(key: String): Editor? {
        check(!closed) { "cache is closed" }
        if (!editing.add(key)) return null
        return Editor(key)
    }

    /** Drops the entry for [key]; returns whether there was one. */
    @Synchronized
    fun remove(key: String): Boolean {
        check(!closed) { "cache is closed" }
        val entrySize = entries.remove(key) ?: return false
        for (i in 0 until valueCount) fileSystem.delete(cleanFile(key, i))
        size -= entrySize
        return true
    }

    @Synchronized
    fun isClosed(): Boolean = closed

    @Synchronized
    fun close() {
        closed = true
    }

    @Synchronized
    private fun complete(key: String, success: Boolean) {
        // Released before any check, so the key can be edited again whether this edit is kept or
        // dropped.
        editing.remove(key)
        // One missing value, or a cache closed in the meantime, drops the whole edit, so an entry
        // never mixes old and new values.
        if (closed || !success || (0 until valueCount).any { !fileSystem.exists(dirtyFile(key, it)) }) {
            for (i in 0 until valueCount) fileSystem.delete(dirtyFile(key, i))
            return
        }
        var entrySize = 0L
        for (i in 0 until valueCount) {
            fileSystem.atomicMove(dirtyFile(key, i), cleanFile(key, i))
            entrySize += fileSystem.metadata(cleanFile(key, i)).size ?: 0L
        }
        // put returns the previous size, so a replacement changes size by the difference:
        // replacing 4 bytes with 6 adds 2.
        size += entrySize - (entries.put(key, entrySize) ?: 0L)
        trimToSize()
    }

    private fun trimToSize() {
        val iterator = entries.entries.iterator()
        while (size > maxSize && iterator.hasNext()) {
            val (key, entrySize) = iterator.next()
            // Skipping an entry that is being edited can leave size above maxSize.
            if (key in editing) continue
            // Removing through the iterator keeps the loop valid while the map shrinks.
            iterator.remove()
            for (i in 0 until valueCount) fileSystem.delete(cleanFile(key, i))
            size -= entrySize
        }
    }

    inner class Snapshot internal constructor(private val key: String) {
        fun getSource(index: Int): Source = fileSystem.source(cleanFile(key, index))
    }

    inner class Editor internal constructor(private val key: String) {
        private var done = false

        fun newSink(index: Int): Sink {
            check(!done) { "editor is done" }
            return fileSystem.sink(dirtyFile(key, index))
        }

        /** Publishes the written values; an entry missing any value is dropped instead. */
        fun commit() {
            check(!done) { "editor is done" }
            // Set before complete, so a second commit throws and a later abort does nothing.
            done = true
            complete(key, success = true)
        }

        fun abort() {
            if (done) return
            done = true
            complete(key, success = false)
        }
    }

    private companion object {
        const val VERSION_FILE = "cache-version"
        const val TMP_SUFFIX = ".tmp"
    }
}
