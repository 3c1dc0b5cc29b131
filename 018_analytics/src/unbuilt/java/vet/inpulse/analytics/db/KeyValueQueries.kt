/*
 * Reads and writes string pairs in the KeyValue table, either by one key or all at once. Reads are
 * Query objects that listen on the "KeyValue" table name. saveKeyValue emits that name after it
 * writes, so those reads are told to re-run.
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
   * Column 0 must not be null, because the `!!` throws. Column 1 may be null and is passed through
   * as value_.
   */
  public fun <T : Any> getKey(key: String, mapper: (key: String, value_: String?) -> T):
      Query<T> = GetKeyQuery(key) { cursor ->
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
   * Uses SQLDelight's Query factory with "KeyValue" as the table it watches, so saveKeyValue's
   * emit re-notifies it just as it does getKey.
   */
  public fun <T : Any> getAllKeys(mapper: (key: String, value_: String?) -> T): Query<T> =
      Query(-1_515_543_280, arrayOf("KeyValue"), driver, "KeyValue.sq", "getAllKeys", """SELECT * FROM KeyValue""",
      { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)
    )
  })

  public fun getAllKeys(): Query<KeyValue> = getAllKeys { key, value_ ->
    KeyValue(
      key,
      value_
    )
  }

  public fun saveKeyValue(KeyValue: KeyValue): Unit {
    // INSERT OR REPLACE makes SQLite delete the conflicting row and insert the new one when a
    // uniqueness or primary-key constraint is hit. A null value_ is bound as SQL NULL.
    driver.execute(668_419_264, """INSERT OR REPLACE INTO KeyValue (key, value) VALUES (?, ?)""", 2)
        {
          bindString(0, KeyValue.key)
          bindString(1, KeyValue.value_)
        }
    notifyQueries(668_419_264) { emit ->
      emit("KeyValue")
    }
  }

  /**
   * Matches on key with `=`, so the match follows the column's collation.
   */
  private inner class GetKeyQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("KeyValue", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("KeyValue", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_721_238_970, """SELECT * FROM KeyValue WHERE key = ?""", mapper, 1) {
      bindString(0, key)
    }

    override fun toString(): String = "KeyValue.sq:getKey"
  }
}
