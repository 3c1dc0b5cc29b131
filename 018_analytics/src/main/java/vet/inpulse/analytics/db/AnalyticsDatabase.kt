/*
 * Defines the SQLDelight database entry point: it exposes query objects for the events and
 * key-value tables and, through Transacter, can run them inside transactions.
 */
package vet.inpulse.analytics.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import vet.inpulse.analytics.db.analyticscore.getSchema
import vet.inpulse.analytics.db.analyticscore.newInstance

public interface AnalyticsDatabase : Transacter {
  public val eventsQueries: EventsQueries

  public val keyValueQueries: KeyValueQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = AnalyticsDatabase::class.getSchema()

    /**
     * Needs an Events.Adapter so the type column converts between Trackable.Type and the string it
     * is stored as.
     */
    public operator fun invoke(
      driver: SqlDriver,
      EventsAdapter: Events.Adapter,
    ): AnalyticsDatabase = AnalyticsDatabase::class.newInstance(driver, EventsAdapter)
  }
}
