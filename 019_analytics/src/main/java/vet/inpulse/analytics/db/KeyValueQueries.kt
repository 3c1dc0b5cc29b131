/*
 * Reads and writes rows of the KeyValue table through a SQLDelight driver, mapping column 0 as a
 * non-null key and column 1 as a nullable value. The read methods return Query objects whose SQL
 * runs only when executed. saveKeyValue upserts a row and then notifies listeners registered under
 * the "KeyValue" table, so any live query over that table re-runs.
 */
package vet.inpulse.analytics.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class KeyValueQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The key column is asserted non-null with !!, while the value may be null.
   */
  public fun <T : Any> getKey(key: String, mapper: (key: String, value_: String?) ->
      T): Query<T> = GetKeyQuery(key) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  public fun getKey(key: String): Query<KeyValue> = getKey(key) { key_, value_ ->
    KeyValue(
      key_,
      value_
    )
  }

  /**
   * The statement has no ORDER BY, so row order is whatever SQLite returns.
   */
  public fun <T : Any> getAllKeys(mapper: (key: String, value_: String?) -> T): Query<T> = Query(-1515543280,
      arrayOf("KeyValue"), driver, "KeyValue.sq", "getAllKeys", "SELECT KeyValue.key, KeyValue.value FROM KeyValue")
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  }

  public fun getAllKeys(): Query<KeyValue> = getAllKeys { key_, value_ ->
    KeyValue(
      key_,
      value_
    )
  }

  /**
   * On a constraint conflict the existing row is replaced rather than rejected; listeners are
   * notified only after execute returns.
   */
  public fun saveKeyValue(KeyValue: KeyValue): QueryResult<Long> {
    val result = driver.execute(668419264, """INSERT OR REPLACE INTO KeyValue (key, value) VALUES (?, ?)""",
        2) {
      bindString(0, KeyValue.key)
      bindString(1, KeyValue.value_)
    }
    notifyQueries(668419264) { emit ->
      emit("KeyValue")
    }
    return result
  }

  /**
   * Listeners attach to the whole table, so saving any key, not just this one, re-triggers this
   * query.
   */
  private inner class GetKeyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("KeyValue", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("KeyValue", listener = listener)
    }

    /**
     * The key is bound at index 0 on each execution, so every call reads current rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1721238970, """SELECT KeyValue.key, KeyValue.value FROM KeyValue WHERE key = ?""",
        mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "KeyValue.sq:getKey"
  }
}
