/*
 * Stores analytics events in the Events table and reads them back in ascending rowid order, so the
 * lowest rowids come first. Reads are Query objects that register listeners on the "Events" table
 * name, and each write emits that same name through notifyQueries, so listening queries are told
 * to re-run. Calling selectEventRowAtOffset and then deleteOldestEvents with the rowid it returns
 * trims the table from its oldest end.
 */
package vet.inpulse.analytics.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import vet.inpulse.analytics.model.Trackable

public class EventsQueries(
  driver: SqlDriver,
  private val EventsAdapter: Events.Adapter,
) : TransacterImpl(driver) {
  /**
   * The cursor's columns 0 to 9 are passed to the mapper in that order. Column 3 must not be null:
   * the `!!` throws on a null type before typeAdapter decodes it. The query returns at most
   * `value` rows, starting from the lowest rowid.
   */
  public fun <T : Any> selectLastEvents(value: Long, mapper: (
    userId: String?,
    anonymousId: String?,
    messageId: String?,
    type: Trackable.Type,
    timestamp: String?,
    traits: String?,
    event: String?,
    properties: String?,
    name: String?,
    groupId: String?,
  ) -> T): Query<T> = SelectLastEventsQuery(value) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      EventsAdapter.typeAdapter.decode(cursor.getString(3)!!),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9)
    )
  }

  /**
   * Builds an Events value from every column, in the same order as the generic overload's mapper.
   */
  public fun selectLastEvents(value_: Long): Query<Events> = selectLastEvents(value_) { userId,
      anonymousId, messageId, type, timestamp, traits, event, properties, name, groupId ->
    Events(
      userId,
      anonymousId,
      messageId,
      type,
      timestamp,
      traits,
      event,
      properties,
      name,
      groupId
    )
  }

  /**
   * Returns the rowid at zero-based offset `value` in ascending order. For example, offset 99
   * gives the rowid of the 100th-lowest row.
   */
  public fun selectEventRowAtOffset(value: Long): Query<Long> = SelectEventRowAtOffsetQuery(value)
      { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * type is the only field that goes through the adapter; the other nine fields are bound as they
   * are, nulls included.
   */
  public fun saveEvent(Events: Events): Unit {
    driver.execute(1_150_124_869,
        """INSERT INTO Events (userId, anonymousId, messageId, type, timestamp, traits, event, properties, name, groupId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
        10) {
          bindString(0, Events.userId)
          bindString(1, Events.anonymousId)
          bindString(2, Events.messageId)
          bindString(3, EventsAdapter.typeAdapter.encode(Events.type))
          bindString(4, Events.timestamp)
          bindString(5, Events.traits)
          bindString(6, Events.event)
          bindString(7, Events.properties)
          bindString(8, Events.name)
          bindString(9, Events.groupId)
        }
    // Without this emit, queries listening on "Events" would not re-run after the insert.
    notifyQueries(1_150_124_869) { emit ->
      emit("Events")
    }
  }

  /**
   * Deletes every row whose rowid is at or below the bound. If the bound is the rowid from offset
   * 99, exactly the 100 lowest rows are removed.
   */
  public fun deleteOldestEvents(rowid: Long): Unit {
    driver.execute(208_693_787, """DELETE FROM Events WHERE Events.rowid <= ?""", 1) {
          bindLong(0, rowid)
        }
    notifyQueries(208_693_787) { emit ->
      emit("Events")
    }
  }

  private inner class SelectLastEventsQuery<out T : Any>(
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Events", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Events", listener = listener)
    }

    /**
     * LIMIT binds `value`, so a limit of 0 returns no rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(679_396_419, """SELECT * FROM Events ORDER BY Events.rowid ASC LIMIT ?""",
        mapper, 1) {
      bindLong(0, value)
    }

    override fun toString(): String = "Events.sq:selectLastEvents"
  }

  private inner class SelectEventRowAtOffsetQuery<out T : Any>(
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Events", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Events", listener = listener)
    }

    /**
     * If the offset is at or past the row count, the query yields no row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-53_615_206,
        """SELECT Events.rowid id FROM Events ORDER BY Events.rowid ASC LIMIT 1 OFFSET ?""",
        mapper, 1) {
      bindLong(0, value)
    }

    override fun toString(): String = "Events.sq:selectEventRowAtOffset"
  }
}
