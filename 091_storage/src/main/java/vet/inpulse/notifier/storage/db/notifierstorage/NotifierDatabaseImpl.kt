/*
 * Builds the notifier's database object on a SqlDriver and defines its version-1 schema. Two
 * extensions on the NotifierDatabase class reference expose the schema and construct the private
 * implementation. Callers run the schema's create against a driver before using the queries
 * object. The implementation hands the driver and three column adapters to one queries object,
 * which shares that driver with the transaction support inherited from TransacterImpl.
 */
package vet.inpulse.notifier.storage.db.notifierstorage

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import kotlin.reflect.KClass
import vet.inpulse.notifier.storage.Meta
import vet.inpulse.notifier.storage.Notification_row
import vet.inpulse.notifier.storage.NotifierDatabaseQueries
import vet.inpulse.notifier.storage.Retracted_id
import vet.inpulse.notifier.storage.db.NotifierDatabase

private class NotifierDatabaseImpl(
  driver: SqlDriver,
  metaAdapter: Meta.Adapter,
  notification_rowAdapter: Notification_row.Adapter,
  retracted_idAdapter: Retracted_id.Adapter,
) : TransacterImpl(driver),
    NotifierDatabase {
  /**
   * The queries constructor takes the adapters in a different order than this class does:
   * notification_row, then retracted_id, then meta.
   */
  override val notifierDatabaseQueries: NotifierDatabaseQueries = NotifierDatabaseQueries(driver,
      notification_rowAdapter, retracted_idAdapter, metaAdapter)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Stays at 1, and migrate below does nothing, so a bump here alone would change no tables.
    override val version: Long
      get() = 1

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // collapse_key is the only nullable notification column. seen is filled with 0 when an
      // insert omits it.
      driver.execute(null, """
          |CREATE TABLE notification_row (
          |    id             INTEGER NOT NULL PRIMARY KEY,
          |    collapse_key   TEXT,
          |    payload        TEXT NOT NULL,
          |    default_locale TEXT    NOT NULL,
          |    translations   TEXT NOT NULL,
          |    seen           INTEGER NOT NULL DEFAULT 0,
          |    received_at    INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE meta (
          |    id     INTEGER NOT NULL PRIMARY KEY,
          |    cursor INTEGER
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE retracted_id (
          |    id           INTEGER NOT NULL PRIMARY KEY,
          |    retracted_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, "CREATE INDEX notification_row_seen_idx         ON notification_row(seen)", 0)
      driver.execute(null, "CREATE INDEX notification_row_received_at_idx  ON notification_row(received_at)", 0)
      driver.execute(null, "CREATE INDEX notification_row_collapse_key_idx ON notification_row(collapse_key)", 0)
      // Seeds meta row id 0 with a null cursor. OR IGNORE skips the insert if a row with id 0
      // already exists.
      driver.execute(null, "INSERT OR IGNORE INTO meta(id, cursor) VALUES (0, NULL)", 0)
      return QueryResult.Unit
    }

    // Returns Unit for any version pair and never invokes the callbacks.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}

internal val KClass<NotifierDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = NotifierDatabaseImpl.Schema

/**
 * Each call wraps the given driver in a new implementation instance.
 */
internal fun KClass<NotifierDatabase>.newInstance(
  driver: SqlDriver,
  metaAdapter: Meta.Adapter,
  notification_rowAdapter: Notification_row.Adapter,
  retracted_idAdapter: Retracted_id.Adapter,
): NotifierDatabase = NotifierDatabaseImpl(driver, metaAdapter, notification_rowAdapter, retracted_idAdapter)
