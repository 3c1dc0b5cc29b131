/*
 * Drives the file cache against a real temporary directory. It checks four things: content written
 * under a key reads back; it is still found by a second cache opened on the same folder; an entry
 * can be replaced and removed; and a size limit evicts the least recently used entry. It also
 * checks that a write whose source throws leaves the earlier value readable. Each test deletes the
 * temporary directory afterwards.
 */
package vet.inpulse.core.client.shared.cache

import kotlinx.coroutines.test.runTest
import okio.Buffer
import okio.Path.Companion.toOkioPath
import okio.Source
import okio.buffer
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DiskLruFileCacheTest {
    private val dir = Files.createTempDirectory("lru")
    private val folder = dir.resolve("lru").toOkioPath()

    @AfterTest
    fun cleanUp() {
        dir.toFile().deleteRecursively()
    }

    /**
     * Reads a returned source fully as UTF-8 and closes it. A null source, meaning no entry, stays
     * null, so assertNull and assertEquals can both use this helper.
     */
    private fun Source?.text(): String? = this?.buffer()?.use { it.readUtf8() }

    @Test
    fun `written content reads back, also from a new cache on the same folder, until removed`() = runTest {
        val cache = DiskLruFileCache(folder)
        cache.writeToCache("https://cdn.example.test/logo.png", Buffer().writeUtf8("logo"))
        assertEquals("logo", cache.readFromCache("https://cdn.example.test/logo.png").text())
        assertNull(cache.readFromCache("https://cdn.example.test/other.png"))
        // A null key is accepted and simply finds nothing.
        assertNull(cache.readFromCache(null))

        // A second cache on the same folder finds the entry, so it must be read from disk and not
        // only from the first cache's memory.
        val reopened = DiskLruFileCache(folder)
        assertEquals("logo", reopened.readFromCache("https://cdn.example.test/logo.png").text())
        reopened.writeToCache("https://cdn.example.test/logo.png", Buffer().writeUtf8("logo-2"))
        assertEquals("logo-2", reopened.readFromCache("https://cdn.example.test/logo.png").text())

        reopened.removeFromCache("https://cdn.example.test/logo.png")
        assertNull(reopened.readFromCache("https://cdn.example.test/logo.png"))
    }

    @Test
    fun `going over the size evicts the least recently used entry`() = runTest {
        val cache = DiskLruFileCache(folder, size = 10)
        cache.writeToCache("a", Buffer().writeUtf8("aaaa"))
        cache.writeToCache("b", Buffer().writeUtf8("bbbb"))
        // With a limit of 10, a and b hold 4 bytes each (8 in total). Reading a makes b the least
        // recently used entry. Writing c brings the total to 12, which evicts b and leaves 8.
        cache.readFromCache("a").text()
        cache.writeToCache("c", Buffer().writeUtf8("cccc"))

        assertEquals("aaaa", cache.readFromCache("a").text())
        assertNull(cache.readFromCache("b"))
        assertEquals("cccc", cache.readFromCache("c").text())
    }

    @Test
    fun `a failed write keeps the previous content`() = runTest {
        val cache = DiskLruFileCache(folder)
        cache.writeToCache("k", Buffer().writeUtf8("old"))
        // This source throws on its first read, so the write fails before any byte of the new
        // value arrives.
        val failing = object : Source by Buffer().writeUtf8("partial") {
            override fun read(sink: Buffer, byteCount: Long): Long = throw java.io.IOException("connection lost")
        }
        cache.writeToCache("k", failing)

        assertEquals("old", cache.readFromCache("k").text())
        // A later write to the same key succeeds, so the failed write did not leave the key stuck
        // in an edit.
        cache.writeToCache("k", Buffer().writeUtf8("new"))
        assertEquals("new", cache.readFromCache("k").text())
    }
}
