/*
 * Tests NotificationStore against a real database file in a fresh temporary directory, with time
 * taken from a fake clock that tests move forward by changing now. Each call to store() opens a
 * new store on the same file, so state read through a later store shows that it was persisted.
 */
package vet.inpulse.notifier.storage

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import vet.inpulse.notifier.Notification
import vet.inpulse.notifier.Retraction
import vet.inpulse.notifier.Translation
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant

class NotificationStoreTest {
    private val dir = Files.createTempDirectory("nots")
    private val dbPath = dir.resolve("nots-user.db").toString()
    /**
     * Mutable so a test can shift time; the anonymous Clock reads it on every call, so retention
     * sees a change at once.
     */
    private var now = Instant.fromEpochMilliseconds(1_000_000_000_000)
    private val clock = object : Clock {
        override fun now(): Instant = now
    }

    @AfterTest
    fun cleanUp() {
        // Deletes the temporary directory and its database after each test.
        dir.toFile().deleteRecursively()
    }

    private fun store(config: RetentionConfig = RetentionConfig()) =
        NotificationStore.create(DatabaseDriverFactory, dbPath, config, clock)

    /**
     * The payload and both translations depend only on id, so two calls with equal arguments build
     * values the assertions treat as equal.
     */
    private fun notification(id: UInt, collapseKey: String? = null) = Notification(
        id = id,
        collapseKey = collapseKey,
        payload = JsonObject(mapOf("recordId" to JsonPrimitive("r$id"))),
        defaultLocale = "en",
        translations = mapOf("en" to Translation("Title $id", "Body $id"), "pt" to Translation("Título", "Corpo")),
    )

    @Test
    fun `stored notifications read back whole, newest first, after reopening the file`() = runTest {
        // Two separate store instances write and a third one reads, so the result has to come from
        // the file rather than from memory.
        store().insert(notification(1u))
        store().insertAndAdvanceCursor(notification(2u))

        val reopened = store()
        assertEquals(listOf(notification(2u), notification(1u)), reopened.observeAll().first())
        assertEquals(notification(1u), reopened.get(1u))
        assertEquals(2u, reopened.cursor())
    }

    @Test
    fun `seen flags drive the unseen list and survive a replace`() = runTest {
        val store = store()
        store.insert(notification(1u))
        store.insert(notification(2u))
        store.markSeen(1u)
        // Re-inserting id 1 after markSeen keeps its seen flag, which is why the unseen list holds
        // only id 2.
        store.insert(notification(1u))
        assertEquals(listOf(2u), store.observeUnseen().first().map { it.id })

        store.markAllSeen()
        assertEquals(emptyList(), store.observeUnseen().first())
        assertEquals(2, store.observeAll().first().size)
    }

    @Test
    fun `a retracted notification is removed and never stored again`() = runTest {
        val store = store()
        store.insert(notification(1u, collapseKey = "a"))
        store.insert(notification(2u))
        store.insert(notification(3u, collapseKey = "b"))
        // Removes id 1 by its id and id 3 by collapse key "b"; the retraction's own id 10 becomes
        // the cursor although it is never stored.
        store.retractAndAdvanceCursor(Retraction(id = 10u, retractsIds = listOf(1u), collapseKey = "b"))
        // This insert of id 1 is expected to be ignored, because id 1 was retracted.
        store.insert(notification(1u))

        assertEquals(listOf(2u), store.observeAll().first().map { it.id })
        assertNull(store.get(1u))
        assertEquals(10u, store.cursor())
    }

    @Test
    fun `the cursor only moves forward unless set`() = runTest {
        val store = store()
        assertNull(store.cursor())
        store.insertAndAdvanceCursor(notification(5u))
        // The lower id 3 leaves the cursor at 5; only setCursor lowers it.
        store.insertAndAdvanceCursor(notification(3u))
        assertEquals(5u, store.cursor())
        store.setCursor(3u)
        assertEquals(3u, store.cursor())
    }

    @Test
    fun `a newer notification supersedes older ones with its collapse key`() = runTest {
        val store = store()
        store.insert(notification(1u, collapseKey = "report"))
        store.insert(notification(2u))
        // Id 3 shares "report" with id 1, so id 1 is dropped; id 2 has no key and stays.
        store.insert(notification(3u, collapseKey = "report"))
        assertEquals(listOf(3u, 2u), store.observeAll().first().map { it.id })
    }

    @Test
    fun `retention drops the oldest beyond the count and anything past the age`() = runTest {
        val store = store(RetentionConfig(maxCount = 2, maxAgeMs = 1.days.inWholeMilliseconds))
        store.insert(notification(1u))
        now += 1.days
        store.insert(notification(2u))
        // The third insert goes over maxCount 2, so the oldest, id 1, is dropped.
        store.insert(notification(3u))
        assertEquals(listOf(3u, 2u), store.observeAll().first().map { it.id })

        // Two more days put both remaining rows past maxAgeMs, and prune removes them without any
        // insert.
        now += 2.days
        store.prune()
        assertEquals(emptyList(), store.observeAll().first())

        store.insert(notification(4u))
        store.clear()
        assertEquals(emptyList(), store.observeAll().first())
    }
}
