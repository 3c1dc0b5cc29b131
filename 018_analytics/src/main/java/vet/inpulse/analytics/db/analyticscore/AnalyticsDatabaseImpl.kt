package vet.inpulse.analytics.db.analyticscore

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import kotlin.reflect.KClass
import vet.inpulse.analytics.db.AnalyticsDatabase
import vet.inpulse.analytics.db.Events
import vet.inpulse.analytics.db.EventsQueries
import vet.inpulse.analytics.db.KeyValueQueries

/**
 * Private: other code reaches it only through getSchema and newInstance below.
 */
private class AnalyticsDatabaseImpl(
  driver: SqlDriver,
  EventsAdapter: Events.Adapter,
) : TransacterImpl(driver),
    AnalyticsDatabase {
  /**
   * Events needs its column adapter; KeyValue takes none.
   */
  override val eventsQueries: EventsQueries = EventsQueries(driver, EventsAdapter)

  override val keyValueQueries: KeyValueQueries = KeyValueQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Raising this needs a real migrate, since migrate below does nothing.
    override val version: Long
      get() = 1

    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Column order follows Events, since the selects read them with SELECT *; events are kept
      // in rowid order, which the queries use for oldest-first batches.
      driver.execute(null, """
          |CREATE TABLE Events (
          |    userId      TEXT,
          |    anonymousId TEXT,
          |    messageId   TEXT,
          |    type        TEXT NOT NULL,
          |    timestamp   TEXT,
          |    traits      TEXT,
          |    event       TEXT,
          |    properties  TEXT,
          |    name        TEXT,
          |    groupId     TEXT
          |)
          """.trimMargin(), 0)
      // key is the primary key, so saveKeyValue's INSERT OR REPLACE overwrites an existing key.
      driver.execute(null, """
          |CREATE TABLE KeyValue (
          |    key   TEXT NOT NULL PRIMARY KEY,
          |    value TEXT
          |)
          """.trimMargin(), 0)
      // Both tables are created in one call, with no existence check, so create must run only on
      // an empty database.
      return QueryResult.Unit
    }

    // Version 1 is the first schema, so there is nothing to migrate from.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}

internal fun KClass<AnalyticsDatabase>.getSchema(): SqlSchema<QueryResult.Value<Unit>> =
    AnalyticsDatabaseImpl.Schema

/**
 * Every call builds a new database over the given driver; the driver is never closed here.
 */
internal fun KClass<AnalyticsDatabase>.newInstance(
  driver: SqlDriver,
  EventsAdapter: Events.Adapter,
): AnalyticsDatabase = AnalyticsDatabaseImpl(driver, EventsAdapter)
