/*
 * Stores notifications, retracted ids and a read cursor in SQL, and exposes them as SQLDelight
 * queries and write methods. Reads return Query objects that register for the table they read.
 * Each write runs its statement on the driver and then calls notifyQueries with the table it
 * changed ("notification_row", "retracted_id" or "meta"), so listeners on that table re-run.
 * Values pass through the injected adapters: ids, payload, translations and the cursor are encoded
 * before binding and decoded when rows are mapped. The meta table is only touched at its row with
 * id 0, so that row must exist for the cursor methods to read or write anything.
 */
package vet.inpulse.notifier.storage

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

import kotlinx.serialization.json.JsonElement

import vet.inpulse.notifier.Translation

/**
 * The three adapters are the only conversion points between Kotlin values and stored columns here;
 * changing one changes how every matching column is both bound and read back. TransacterImpl
 * supplies notifyQueries and transaction support.
 */
public class NotifierDatabaseQueries(
  driver: SqlDriver,
  private val notification_rowAdapter: Notification_row.Adapter,
  private val retracted_idAdapter: Retracted_id.Adapter,
  private val metaAdapter: Meta.Adapter,
) : TransacterImpl(driver) {
  /**
   * The mapper receives columns by index 0 to 6 in the order of the SELECT in GetByIdQuery, so the
   * SQL text and these indexes must change together. Only collapse_key at index 1 may be null; the
   * other columns are read with !!, so a null stored there throws while mapping.
   */
  public fun <T : Any> getById(id: kotlin.UInt, mapper: (
    id: kotlin.UInt,
    collapse_key: String?,
    payload: JsonElement,
    default_locale: String,
    translations: Map<String, Translation>,
    seen: Long,
    received_at: Long,
  ) -> T): Query<T> = GetByIdQuery(id) { cursor ->
    mapper(
      notification_rowAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1),
      notification_rowAdapter.payloadAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3)!!,
      notification_rowAdapter.translationsAdapter.decode(cursor.getString(4)!!),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  /**
   * Convenience overload that maps each row straight into Notification_row, with fields in column
   * order.
   */
  public fun getById(id: kotlin.UInt): Query<Notification_row> = getById(id) { id_, collapse_key,
      payload, default_locale, translations, seen, received_at ->
    Notification_row(
      id_,
      collapse_key,
      payload,
      default_locale,
      translations,
      seen,
      received_at
    )
  }

  /**
   * The SQL selects the constant 1, so a tombstoned id gives one row holding 1 and any other id
   * gives no row at all; callers tell presence by whether a row comes back.
   */
  public fun isTombstoned(id: kotlin.UInt): Query<Long> = IsTombstonedQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Registered on notification_row, so every write method here that emits that table re-runs it.
   * Rows come highest id first, regardless of received_at.
   */
  public fun <T : Any> observeAll(mapper: (
    id: kotlin.UInt,
    collapse_key: String?,
    payload: JsonElement,
    default_locale: String,
    translations: Map<String, Translation>,
    seen: Long,
    received_at: Long,
  ) -> T): Query<T> = Query(2_133_018_168, arrayOf("notification_row"), driver,
      "NotifierDatabase.sq", "observeAll",
      "SELECT notification_row.id, notification_row.collapse_key, notification_row.payload, notification_row.default_locale, notification_row.translations, notification_row.seen, notification_row.received_at FROM notification_row ORDER BY id DESC"
      ) { cursor ->
    mapper(
      notification_rowAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1),
      notification_rowAdapter.payloadAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3)!!,
      notification_rowAdapter.translationsAdapter.decode(cursor.getString(4)!!),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun observeAll(): Query<Notification_row> = observeAll { id, collapse_key, payload,
      default_locale, translations, seen, received_at ->
    Notification_row(
      id,
      collapse_key,
      payload,
      default_locale,
      translations,
      seen,
      received_at
    )
  }

  /**
   * Same mapping as observeAll, limited to rows with seen = 0; markSeen and markAllSeen drop rows
   * from this result once listeners re-run.
   */
  public fun <T : Any> observeUnseen(mapper: (
    id: kotlin.UInt,
    collapse_key: String?,
    payload: JsonElement,
    default_locale: String,
    translations: Map<String, Translation>,
    seen: Long,
    received_at: Long,
  ) -> T): Query<T> = Query(1_277_837_469, arrayOf("notification_row"), driver,
      "NotifierDatabase.sq", "observeUnseen",
      "SELECT notification_row.id, notification_row.collapse_key, notification_row.payload, notification_row.default_locale, notification_row.translations, notification_row.seen, notification_row.received_at FROM notification_row WHERE seen = 0 ORDER BY id DESC"
      ) { cursor ->
    mapper(
      notification_rowAdapter.idAdapter.decode(cursor.getLong(0)!!),
      cursor.getString(1),
      notification_rowAdapter.payloadAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3)!!,
      notification_rowAdapter.translationsAdapter.decode(cursor.getString(4)!!),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun observeUnseen(): Query<Notification_row> = observeUnseen { id, collapse_key, payload,
      default_locale, translations, seen, received_at ->
    Notification_row(
      id,
      collapse_key,
      payload,
      default_locale,
      translations,
      seen,
      received_at
    )
  }

  public fun countAll(): Query<Long> = Query(-1_902_799_323, arrayOf("notification_row"), driver,
      "NotifierDatabase.sq", "countAll", "SELECT COUNT(*) FROM notification_row") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Reads only the meta row with id 0; a null cursor reaches the mapper as null without passing
   * through the adapter, and a missing row gives no result row.
   */
  public fun <T : Any> getCursor(mapper: (id: kotlin.UInt?) -> T): Query<T> = Query(138_478_745,
      arrayOf("meta"), driver, "NotifierDatabase.sq", "getCursor",
      "SELECT cursor FROM meta WHERE id = 0") { cursor ->
    mapper(
      cursor.getLong(0)?.let { metaAdapter.cursorAdapter.decode(it) }
    )
  }

  public fun getCursor(): Query<GetCursor> = getCursor { cursor ->
    GetCursor(
      cursor
    )
  }

  // The seen flag of an existing row with the same id is kept on replace.
  public fun insertOrReplace(
    id: kotlin.UInt?,
    collapse_key: String?,
    payload: JsonElement,
    default_locale: String,
    translations: Map<String, Translation>,
    idForLookup: kotlin.UInt?,
    received_at: Long,
  ): QueryResult<Long> {
      // The identifier is null because the SQL text differs with idForLookup being null or not, so
      // one prepared statement cannot serve both forms. The seen column comes from a subquery on
      // idForLookup, not on id, and COALESCE turns "no matching row" into 0. With a null
      // idForLookup the text uses IS, since "= NULL" is never true in SQL.
      val result = driver.execute(null,
        """
        |INSERT OR REPLACE INTO notification_row(id, collapse_key, payload, default_locale, translations, seen, received_at)
        |VALUES (?, ?, ?, ?, ?,
        |        COALESCE((SELECT seen FROM notification_row WHERE id ${ if (idForLookup == null) "IS" else "=" } ?), 0),
        |        ?)
        """.trimMargin(), 7) {
          var parameterIndex = 0
          // Bind order must follow the placeholders: id, collapse_key, payload, default_locale,
          // translations, then idForLookup for the subquery, then received_at.
          bindLong(parameterIndex++, id?.let { notification_rowAdapter.idAdapter.encode(it) })
          bindString(parameterIndex++, collapse_key)
          bindString(parameterIndex++, notification_rowAdapter.payloadAdapter.encode(payload))
          bindString(parameterIndex++, default_locale)
          bindString(parameterIndex++, notification_rowAdapter.translationsAdapter.encode(translations))
          bindLong(parameterIndex++, idForLookup?.let {
              notification_rowAdapter.idAdapter.encode(it) })
          bindLong(parameterIndex++, received_at)
        }
      notifyQueries(-1_552_489_179) { emit -> emit("notification_row") }
      return result
    }

  /**
   * Keeps only the highest id per collapse key. Example: key "k" on ids 3, 7 and 9 deletes 3 and 7
   * and keeps 9. For a null key the SQL uses IS, so the rows with no collapse key are treated as
   * one group.
   */
  public fun supersedeOlderByCollapseKey(key: String?): QueryResult<Long> {
      val result = driver.execute(null,
        """
        |DELETE FROM notification_row
        |WHERE collapse_key ${ if (key == null) "IS" else "=" } ?
        |  AND id < (SELECT MAX(id) FROM notification_row WHERE collapse_key ${ if (key == null) "IS" else "=" } ?)
        """.trimMargin(), 2) {
          var parameterIndex = 0
          // Both placeholders, the outer filter and the MAX subquery, take the same key.
          bindString(parameterIndex++, key)
          bindString(parameterIndex++, key)
        }
      notifyQueries(1_079_417_826) { emit -> emit("notification_row") }
      return result
    }

  /**
   * A conflicting insert is skipped instead of failing, so a row already present keeps its first
   * retracted_at. Only retracted_id is notified, which re-runs isTombstoned queries.
   */
  public fun insertTombstone(id: kotlin.UInt?, retracted_at: Long): QueryResult<Long> {
      val result = driver.execute(-528_392_471,
        """INSERT OR IGNORE INTO retracted_id(id, retracted_at) VALUES (?, ?)""", 2) {
          var parameterIndex = 0
          bindLong(parameterIndex++, id?.let { retracted_idAdapter.idAdapter.encode(it) })
          bindLong(parameterIndex++, retracted_at)
        }
      notifyQueries(-528_392_471) { emit -> emit("retracted_id") }
      return result
    }

  /**
   * Returns the number of rows deleted, 0 when the id is absent; no tombstone is written here.
   */
  public fun deleteById(id: kotlin.UInt): QueryResult<Long> {
      val result = driver.execute(-401_898_640,
        """DELETE FROM notification_row WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, notification_rowAdapter.idAdapter.encode(id))
        }
      notifyQueries(-401_898_640) { emit -> emit("notification_row") }
      return result
    }

  public fun deleteByCollapseKey(collapse_key: String?): QueryResult<Long> {
      // A null collapse_key switches the SQL to IS, deleting the rows that have no collapse key.
      val result = driver.execute(null,
        """DELETE FROM notification_row WHERE collapse_key ${ if (collapse_key == null) "IS" else
        "=" } ?""", 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, collapse_key)
        }
      notifyQueries(-1_679_712_067) { emit -> emit("notification_row") }
      return result
    }

  /**
   * The comparison is strict: a tombstone with retracted_at equal to olderThanEpochMs is kept.
   */
  public fun pruneTombstonesByAge(olderThanEpochMs: Long): QueryResult<Long> {
      val result = driver.execute(-482_091_949,
        """DELETE FROM retracted_id WHERE retracted_at < ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, olderThanEpochMs)
        }
      notifyQueries(-482_091_949) { emit -> emit("retracted_id") }
      return result
    }

  /**
   * Sets seen to 1 for one id; an unknown id updates nothing and the result is 0.
   */
  public fun markSeen(id: kotlin.UInt): QueryResult<Long> {
      val result = driver.execute(-1_284_321_541,
        """UPDATE notification_row SET seen = 1 WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, notification_rowAdapter.idAdapter.encode(id))
        }
      notifyQueries(-1_284_321_541) { emit -> emit("notification_row") }
      return result
    }

  /**
   * The seen = 0 filter means the returned count is the number of rows newly marked, not the table
   * size.
   */
  public fun markAllSeen(): QueryResult<Long> {
      val result = driver.execute(-243_387_588,
        """UPDATE notification_row SET seen = 1 WHERE seen = 0""", 0)
      notifyQueries(-243_387_588) { emit -> emit("notification_row") }
      return result
    }

  /**
   * Clears only notification_row; tombstones and the meta cursor are left as they are.
   */
  public fun deleteAll(): QueryResult<Long> {
      val result = driver.execute(-567_155_133, """DELETE FROM notification_row""", 0)
      notifyQueries(-567_155_133) { emit -> emit("notification_row") }
      return result
    }

  /**
   * Keeps the newest keep rows by received_at, with id breaking ties. Example: keep = 2 with rows
   * (id 1, at 100), (id 2, at 200) and (id 3, at 200) keeps ids 3 and 2 and deletes id 1. keep = 0
   * yields an empty subquery, so every row is deleted.
   */
  public fun pruneByCount(keep: Long): QueryResult<Long> {
      val result = driver.execute(-714_241_407, """
          |DELETE FROM notification_row
          |WHERE id NOT IN (
          |    SELECT id FROM notification_row
          |    ORDER BY received_at DESC, id DESC
          |    LIMIT ?
          |)
          """.trimMargin(), 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, keep)
        }
      notifyQueries(-714_241_407) { emit -> emit("notification_row") }
      return result
    }

  /**
   * Strict comparison: a row received exactly at olderThanEpochMs stays.
   */
  public fun pruneByAge(olderThanEpochMs: Long): QueryResult<Long> {
      val result = driver.execute(1_250_649_841,
        """DELETE FROM notification_row WHERE received_at < ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, olderThanEpochMs)
        }
      notifyQueries(1_250_649_841) { emit -> emit("notification_row") }
      return result
    }

  /**
   * Writes the cursor without any comparison, so it can move backward or be cleared to null,
   * unlike advanceCursor.
   */
  public fun setCursor(cursor: kotlin.UInt?): QueryResult<Long> {
      val result = driver.execute(-76_138_331, """UPDATE meta SET cursor = ? WHERE id = 0""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, cursor?.let { metaAdapter.cursorAdapter.encode(it) })
        }
      notifyQueries(-76_138_331) { emit -> emit("meta") }
      return result
    }

  // Only moves the cursor forward, or sets it when it is still unset.
  public fun advanceCursor(id: kotlin.UInt?): QueryResult<Long> {
      // The same encoded id fills both placeholders. Example: with cursor 5, advanceCursor(3)
      // changes nothing and advanceCursor(8) stores 8. A null id only matches when the cursor is
      // already null, because "cursor < NULL" is never true.
      val result = driver.execute(416_194_117,
        """UPDATE meta SET cursor = ? WHERE id = 0 AND (cursor IS NULL OR cursor < ?)""", 2) {
          val id_ = id?.let { metaAdapter.cursorAdapter.encode(it) }
          var parameterIndex = 0
          bindLong(parameterIndex++, id_)
          bindLong(parameterIndex++, id_)
        }
      notifyQueries(416_194_117) { emit -> emit("meta") }
      return result
    }

  /**
   * Query subclass that carries the bound id; it listens on notification_row, so any write to that
   * table re-runs it, not only writes to this id.
   */
  private inner class GetByIdQuery<out T : Any>(
    public val id: kotlin.UInt,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("notification_row", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("notification_row", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(844_808_661,
        """SELECT notification_row.id, notification_row.collapse_key, notification_row.payload, notification_row.default_locale, notification_row.translations, notification_row.seen, notification_row.received_at FROM notification_row WHERE id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, notification_rowAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "NotifierDatabase.sq:getById"
  }

  /**
   * Listens on retracted_id, so insertTombstone and pruneTombstonesByAge re-run it; deletes from
   * notification_row do not.
   */
  private inner class IsTombstonedQuery<out T : Any>(
    public val id: kotlin.UInt,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("retracted_id", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("retracted_id", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(529_117_516, """SELECT 1 FROM retracted_id WHERE id = ? LIMIT 1""",
        mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, retracted_idAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "NotifierDatabase.sq:isTombstoned"
  }
}
