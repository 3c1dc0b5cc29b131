/*
 * Tests migrateDatabase and SqlDriverFactory with a two-version Schema that records in steps
 * whether it was created or migrated. The file test opens the same path twice, so the second open
 * sees the version the first one stored. The in-memory tests check foreign-key enforcement and
 * that a throwing migration leaves the stored user version unchanged.
 */
package vet.inpulse.sqlite

import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.test.runTest
import okio.Path.Companion.toOkioPath
import vet.inpulse.shared.log.InpulseLogger

class SqlDriverTest {
    private val logger = InpulseLogger.register("sqlite-test").getLogger("SqlDriverTest")

    /** Version 1 has an owner table; version 2 adds a pet table that refers to it. */
    private class Schema(override val version: Long) : SqlSchema<QueryResult.Value<Unit>> {
        // Calls in order, so a test can assert exactly one create or one migrate, and none on a
        // repeated run.
        val steps = mutableListOf<String>()

        override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
            steps += "create"
            driver.execute(null, "CREATE TABLE owner (id INTEGER PRIMARY KEY)", 0)
            if (version >= 2) createPet(driver)
            return QueryResult.Unit
        }

        override fun migrate(
            driver: SqlDriver,
            oldVersion: Long,
            newVersion: Long,
            vararg callbacks: AfterVersion
        ): QueryResult.Value<Unit> {
            steps += "migrate $oldVersion->$newVersion"
            if (oldVersion < 2) createPet(driver)
            // Runs only callbacks whose afterVersion lies in [oldVersion, newVersion): for 1->2,
            // AfterVersion(1) runs and AfterVersion(2) would not.
            callbacks.filter { it.afterVersion in oldVersion until newVersion }.forEach { it.block(driver) }
            return QueryResult.Unit
        }

        private fun createPet(driver: SqlDriver) {
            driver.execute(null, "CREATE TABLE pet (id INTEGER PRIMARY KEY, ownerId INTEGER NOT NULL REFERENCES owner(id))", 0)
        }
    }

    @Test
    fun `a file database is created once, then migrated on a newer schema`() = runTest {
        val dir = Files.createTempDirectory("sqlite-test").toOkioPath()
        val v1 = Schema(1)
        SqlDriverFactory.forPath("app.db", dir).use { driver ->
            migrateDatabase(driver, v1, logger)
            // A second run at the same version must not call create or migrate again; steps stays
            // ["create"].
            migrateDatabase(driver, v1, logger)
            assertEquals(1, driver.getUserVersion())
        }
        assertEquals(listOf("create"), v1.steps)

        val v2 = Schema(2)
        val callbackRan = mutableListOf<Long>()
        // The file already holds version 1, so the version-2 schema is migrated from 1 rather than
        // created.
        SqlDriverFactory.forPath("app.db", dir).use { driver ->
            migrateDatabase(driver, v2, logger, AfterVersion(1) { callbackRan += 1 })
            assertEquals(2, driver.getUserVersion())
        }
        assertEquals(listOf("migrate 1->2"), v2.steps)
        assertEquals(listOf(1L), callbackRan)
    }

    @Test
    fun `in-memory drivers enforce foreign keys`() = runTest {
        SqlDriverFactory.inMemory().use { driver ->
            assertEquals(0, driver.getUserVersion())
            migrateDatabase(driver, Schema(2), logger)
            driver.execute(null, "INSERT INTO owner (id) VALUES (?)", 1) { bindLong(0, 1) }
            driver.execute(null, "INSERT INTO pet (id, ownerId) VALUES (?, ?)", 2) { bindLong(0, 1); bindLong(1, 1) }
            assertFailsWith<Exception> {
                // No owner has id 99, so this insert only fails if the driver enforces the
                // REFERENCES clause.
                driver.execute(null, "INSERT INTO pet (id, ownerId) VALUES (?, ?)", 2) { bindLong(0, 2); bindLong(1, 99) }
            }
        }
    }

    @Test
    fun `a failing migration keeps the stored version`() = runTest {
        SqlDriverFactory.inMemory().use { driver ->
            migrateDatabase(driver, Schema(1), logger)
            // Delegates version and create to Schema(2) and overrides only migrate, so the upgrade
            // from 1 fails partway.
            val broken = object : SqlSchema<QueryResult.Value<Unit>> by Schema(2) {
                override fun migrate(driver: SqlDriver, oldVersion: Long, newVersion: Long, vararg callbacks: AfterVersion) =
                    throw IllegalStateException("bad migration")
            }
            assertFailsWith<IllegalStateException> { migrateDatabase(driver, broken, logger) }
            // The stored version must still be 1 after the failed migration.
            assertEquals(1, driver.getUserVersion())
        }
    }
}
