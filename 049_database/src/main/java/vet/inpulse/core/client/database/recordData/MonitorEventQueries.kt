/*
 * Reads and writes MonitorEventEntity rows through a SqlDriver, with ids, record ids, org ids and
 * event types converted by the supplied adapter both when binding parameters and when reading
 * cursor columns. Each read method wraps a private Query subclass: its execute runs the SQL, and a
 * cursor lambda decodes columns by position into either a caller-supplied mapper or a
 * MonitorEventEntity. Each query listens on the table name "MonitorEventEntity", and every write
 * method calls notifyQueries with that same name after executing, so live queries run again after
 * any insert, update or delete. The sync reads combine serverLastSyncTime, lastModified and
 * syncError to choose which rows to upload and which have failed.
 */
package vet.inpulse.core.client.database.recordData

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlin.uuid.Uuid
import vet.inpulse.core.client.database.MonitorEventEntity
import vet.inpulse.core.client.database.recordData.monitorEvent.LoadMaxServerLastSyncTime

/**
 * Inherits transaction support from TransacterImpl, so callers can group several of these writes.
 * The adapter's decode must reverse what its encode writes, because the insert and update methods
 * encode through the same adapter fields that the readers decode with.
 */
public class MonitorEventQueries(
  driver: SqlDriver,
  private val MonitorEventEntityAdapter: MonitorEventEntity.Adapter,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position 0 to 9, relying on SELECT * returning them in the same order as
   * the insert's column list. Non-null columns are unwrapped with !!, so a NULL stored in id,
   * orgId, timestamp, deleted, lastModified or serverLastSyncTime throws while mapping. A NULL in
   * recordId or eventType skips the adapter and yields null.
   */
  public fun <T : Any> loadNonDeletedFromRecord(recordId: Uuid?, mapper: (
    id: Uuid,
    recordId: Uuid?,
    orgId: Uuid,
    eventDescription: String?,
    timestamp: Long,
    eventType: Int?,
    deleted: Boolean,
    lastModified: Long,
    serverLastSyncTime: Long,
    syncError: String?,
  ) -> T): Query<T> = LoadNonDeletedFromRecordQuery(recordId) { cursor ->
    mapper(
      MonitorEventEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)?.let { MonitorEventEntityAdapter.recordIdAdapter.decode(it) },
      MonitorEventEntityAdapter.orgIdAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)?.let { MonitorEventEntityAdapter.eventTypeAdapter.decode(it) },
      cursor.getBoolean(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)
    )
  }

  /**
   * Builds each MonitorEventEntity directly from the ten decoded values. Renaming the lambda
   * parameter to recordId_ keeps the outer recordId argument from being shadowed.
   */
  public fun loadNonDeletedFromRecord(recordId: Uuid?): Query<MonitorEventEntity> =
      loadNonDeletedFromRecord(recordId) { id, recordId_, orgId, eventDescription, timestamp, eventType, deleted, lastModified, serverLastSyncTime, syncError ->
    MonitorEventEntity(
      id,
      recordId_,
      orgId,
      eventDescription,
      timestamp,
      eventType,
      deleted,
      lastModified,
      serverLastSyncTime,
      syncError
    )
  }

  /**
   * Returns a lazy Query. No SQL runs until the caller executes it, for example with
   * executeAsOneOrNull.
   */
  public fun <T : Any> load(id: Uuid, mapper: (
    id: Uuid,
    recordId: Uuid?,
    orgId: Uuid,
    eventDescription: String?,
    timestamp: Long,
    eventType: Int?,
    deleted: Boolean,
    lastModified: Long,
    serverLastSyncTime: Long,
    syncError: String?,
  ) -> T): Query<T> = LoadQuery(id) { cursor ->
    mapper(
      MonitorEventEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)?.let { MonitorEventEntityAdapter.recordIdAdapter.decode(it) },
      MonitorEventEntityAdapter.orgIdAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)?.let { MonitorEventEntityAdapter.eventTypeAdapter.decode(it) },
      cursor.getBoolean(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)
    )
  }

  public fun load(id: Uuid): Query<MonitorEventEntity> = load(id) { id_, recordId, orgId,
      eventDescription, timestamp, eventType, deleted, lastModified, serverLastSyncTime, syncError ->
    MonitorEventEntity(
      id_,
      recordId,
      orgId,
      eventDescription,
      timestamp,
      eventType,
      deleted,
      lastModified,
      serverLastSyncTime,
      syncError
    )
  }

  /**
   * MAX over no matching rows still returns one row, holding NULL. That is why getLong(0) is not
   * forced and the mapper takes Long?: an org with no events maps to null, not to an empty result.
   */
  public fun <T : Any> loadMaxServerLastSyncTime(orgId: Uuid, mapper: (Long?) -> T): Query<T> =
      LoadMaxServerLastSyncTimeQuery(orgId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun loadMaxServerLastSyncTime(orgId: Uuid): Query<LoadMaxServerLastSyncTime> =
      loadMaxServerLastSyncTime(orgId) { max ->
    LoadMaxServerLastSyncTime(
      max
    )
  }

  /**
   * Matches serverLastSyncTime exactly, so only rows stamped with that one sync time are returned.
   * Each id is decoded with idAdapter.
   */
  public fun listIdsWithServerSyncTime(orgId: Uuid, serverLastSyncTime: Long): Query<Uuid> =
      ListIdsWithServerSyncTimeQuery(orgId, serverLastSyncTime) { cursor ->
    MonitorEventEntityAdapter.idAdapter.decode(cursor.getString(0)!!)
  }

  /**
   * Selects rows of the org that have never been synced (serverLastSyncTime=0) and have been
   * modified (lastModified>0). It skips every id in the collection and returns at most `value`
   * rows. Because the SQL text changes with the collection's size, this query runs with a null
   * identifier.
   */
  public fun <T : Any> loadEntitiesToBeUploaded(
    orgId: Uuid,
    id: Collection<Uuid>,
    `value`: Long,
    mapper: (
      id: Uuid,
      recordId: Uuid?,
      orgId: Uuid,
      eventDescription: String?,
      timestamp: Long,
      eventType: Int?,
      deleted: Boolean,
      lastModified: Long,
      serverLastSyncTime: Long,
      syncError: String?,
    ) -> T,
  ): Query<T> = LoadEntitiesToBeUploadedQuery(orgId, id, value) { cursor ->
    mapper(
      MonitorEventEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)?.let { MonitorEventEntityAdapter.recordIdAdapter.decode(it) },
      MonitorEventEntityAdapter.orgIdAdapter.decode(cursor.getString(2)!!),
      cursor.getString(3),
      cursor.getLong(4)!!,
      cursor.getLong(5)?.let { MonitorEventEntityAdapter.eventTypeAdapter.decode(it) },
      cursor.getBoolean(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9)
    )
  }

  public fun loadEntitiesToBeUploaded(
    orgId: Uuid,
    id: Collection<Uuid>,
    value_: Long,
  ): Query<MonitorEventEntity> = loadEntitiesToBeUploaded(orgId, id, value_) { id_, recordId,
      orgId_, eventDescription, timestamp, eventType, deleted, lastModified, serverLastSyncTime,
      syncError ->
    MonitorEventEntity(
      id_,
      recordId,
      orgId_,
      eventDescription,
      timestamp,
      eventType,
      deleted,
      lastModified,
      serverLastSyncTime,
      syncError
    )
  }

  /**
   * Returns ids of the org's rows that have a non-null syncError and a lastModified of 0. This is
   * the state that updateSyncError produces when it is called with an error and lastModified 0.
   */
  public fun loadFailedIds(orgId: Uuid): Query<Uuid> = LoadFailedIdsQuery(orgId) { cursor ->
    MonitorEventEntityAdapter.idAdapter.decode(cursor.getString(0)!!)
  }

  /**
   * Yields the earliest timestamp among the record's non-deleted rows. With no such rows the query
   * returns nothing, so executeAsOne would fail where executeAsOneOrNull returns null.
   */
  public fun loadFirstNonDeletedTimestampFromRecord(recordId: Uuid?): Query<Long> =
      LoadFirstNonDeletedTimestampFromRecordQuery(recordId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * If the new row conflicts with an existing row on a unique constraint, SQLite's OR REPLACE
   * deletes the old row and inserts the full new one. No columns of the old row are kept.
   */
  public fun insertOrReplace(MonitorEventEntity: MonitorEventEntity) {
    driver.execute(-6654841,
        """INSERT OR REPLACE INTO MonitorEventEntity (id, recordId, orgId, eventDescription, timestamp, eventType, deleted, lastModified, serverLastSyncTime, syncError) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
        10) {
          // Bind indexes are zero-based and follow the column order of the INSERT. A nullable
          // value is bound as SQL NULL when the Kotlin value is null.
          bindString(0, MonitorEventEntityAdapter.idAdapter.encode(MonitorEventEntity.id))
          bindString(1, MonitorEventEntity.recordId?.let {
              MonitorEventEntityAdapter.recordIdAdapter.encode(it) })
          bindString(2, MonitorEventEntityAdapter.orgIdAdapter.encode(MonitorEventEntity.orgId))
          bindString(3, MonitorEventEntity.eventDescription)
          bindLong(4, MonitorEventEntity.timestamp)
          bindLong(5, (MonitorEventEntity.eventType?.let {
              MonitorEventEntityAdapter.eventTypeAdapter.encode(it) }))
          bindBoolean(6, MonitorEventEntity.deleted)
          bindLong(7, MonitorEventEntity.lastModified)
          bindLong(8, MonitorEventEntity.serverLastSyncTime)
          bindString(9, MonitorEventEntity.syncError)
        }
    // Notifies only after the statement has executed, so queries listening on the table re-run
    // against the written data.
    notifyQueries(-6654841) { emit -> emit("MonitorEventEntity") }
  }

  /**
   * Soft delete. Rows with deleted=1 drop out of loadNonDeletedFromRecord and
   * loadFirstNonDeletedTimestampFromRecord but still match the sync queries, which do not filter
   * on deleted.
   */
  public fun updateDeletedStatus(
    deleted: Boolean,
    lastModified: Long,
    id: Uuid,
  ) {
    driver.execute(-349234287, """UPDATE MonitorEventEntity SET deleted=?, lastModified=? WHERE id=?""", 3) {
          bindBoolean(0, deleted)
          bindLong(1, lastModified)
          bindString(2, MonitorEventEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(-349234287) { emit -> emit("MonitorEventEntity") }
  }

  /**
   * Changes only serverLastSyncTime. A nonzero value removes the row from
   * loadEntitiesToBeUploaded, which requires serverLastSyncTime=0, and makes it findable by
   * listIdsWithServerSyncTime.
   */
  public fun updateSyncTime(serverLastSyncTime: Long, id: Uuid) {
    driver.execute(-1987774942, """UPDATE MonitorEventEntity SET serverLastSyncTime=? WHERE id=?""", 2) {
          bindLong(0, serverLastSyncTime)
          bindString(1, MonitorEventEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(-1987774942) { emit -> emit("MonitorEventEntity") }
  }

  /**
   * Updating lastModified along with the error decides which queries see the row. A non-null error
   * with lastModified 0 matches loadFailedIds. A lastModified above 0 with serverLastSyncTime 0
   * keeps the row eligible for upload.
   */
  public fun updateSyncError(
    syncError: String?,
    lastModified: Long,
    id: Uuid,
  ) {
    driver.execute(-1505060525, """UPDATE MonitorEventEntity SET syncError=?, lastModified=? WHERE id=?""", 3) {
          bindString(0, syncError)
          bindLong(1, lastModified)
          bindString(2, MonitorEventEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(-1505060525) { emit -> emit("MonitorEventEntity") }
  }

  /**
   * Hard delete of one row. Unlike updateDeletedStatus, it leaves nothing for the sync queries to
   * find.
   */
  public fun delete(id: Uuid) {
    driver.execute(-93168420, """DELETE FROM MonitorEventEntity WHERE id=?""", 1) {
          bindString(0, MonitorEventEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(-93168420) { emit -> emit("MonitorEventEntity") }
  }

  public fun deleteAllFromRecord(recordId: Uuid?) {
    // In SQL, recordId=NULL never matches, so a null recordId switches the text to IS to reach
    // rows without a record. Because the text varies, the identifier is null and no single cached
    // statement is reused.
    driver.execute(null, """DELETE FROM MonitorEventEntity WHERE recordId${if (recordId == null)
        " IS " else "="}?""", 1) {
          bindString(0, recordId?.let { MonitorEventEntityAdapter.recordIdAdapter.encode(it) })
        }
    notifyQueries(1903272352) { emit -> emit("MonitorEventEntity") }
  }

  /**
   * Listens on the whole table, so a change to any record's rows notifies this query, not only
   * changes to its own recordId.
   */
  private inner class LoadNonDeletedFromRecordQuery<out T : Any>(
    public val recordId: Uuid?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MonitorEventEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MonitorEventEntity", listener = listener)
    }

    /**
     * Uses the same IS-or-= switch as deleteAllFromRecord so a null recordId finds rows without a
     * record. Results are ordered oldest timestamp first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = null,
      sql = """SELECT * FROM MonitorEventEntity WHERE recordId${if (recordId == null) " IS " else
        "="}? AND deleted=0 ORDER BY timestamp ASC""",
      mapper = mapper,
      parameters = 1
    ) {
      bindString(0, recordId?.let { MonitorEventEntityAdapter.recordIdAdapter.encode(it) })
    }

    override fun toString(): String = "MonitorEvent.sq:loadNonDeletedFromRecord"
  }

  private inner class LoadQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MonitorEventEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MonitorEventEntity", listener = listener)
    }

    /**
     * The SQL text is fixed, so a constant identifier lets the driver reuse the prepared
     * statement.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = 1425847383,
      sql = """SELECT * FROM MonitorEventEntity WHERE id=?""",
      mapper = mapper,
      parameters = 1
    ) {
      bindString(0, MonitorEventEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "MonitorEvent.sq:load"
  }

  private inner class LoadMaxServerLastSyncTimeQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MonitorEventEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MonitorEventEntity", listener = listener)
    }

    /**
     * The SQL has no GROUP BY, so it always yields exactly one row, whether or not any rows match.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = 1680518158,
      sql = """SELECT MAX(serverLastSyncTime) FROM MonitorEventEntity WHERE orgId=?""",
      mapper = mapper,
      parameters = 1
    ) {
      bindString(0, MonitorEventEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "MonitorEvent.sq:loadMaxServerLastSyncTime"
  }

  private inner class ListIdsWithServerSyncTimeQuery<out T : Any>(
    public val orgId: Uuid,
    public val serverLastSyncTime: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MonitorEventEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MonitorEventEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = -1567679782,
      sql = """SELECT id FROM MonitorEventEntity WHERE orgId=? AND serverLastSyncTime=?""",
      mapper = mapper,
      parameters = 2
    ) {
      bindString(0, MonitorEventEntityAdapter.orgIdAdapter.encode(orgId))
      bindLong(1, serverLastSyncTime)
    }

    override fun toString(): String = "MonitorEvent.sq:listIdsWithServerSyncTime"
  }

  private inner class LoadEntitiesToBeUploadedQuery<out T : Any>(
    public val orgId: Uuid,
    public val id: Collection<Uuid>,
    public val `value`: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MonitorEventEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MonitorEventEntity", listener = listener)
    }

    /**
     * createArguments expands to one placeholder per id, so the parameter count is 2 + id.size.
     * For three excluded ids, that is five parameters: orgId, three ids, then the limit.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = null,
      sql = 
          """SELECT * FROM MonitorEventEntity WHERE orgId=? AND serverLastSyncTime=0 AND lastModified>0 AND id NOT IN ${createArguments(count = id.size)} LIMIT ?""",
      mapper = mapper,
      parameters = 2 + id.size
    ) {
      bindString(0, MonitorEventEntityAdapter.orgIdAdapter.encode(orgId))
      // The ids take bind indexes 1 to id.size in the collection's iteration order, which places
      // the limit immediately after them at 1 + id.size.
      id.forEachIndexed { index, id_ ->
        bindString(1 + index, MonitorEventEntityAdapter.idAdapter.encode(id_))
      }
      bindLong(1 + id.size, value)
    }

    override fun toString(): String = "MonitorEvent.sq:loadEntitiesToBeUploaded"
  }

  private inner class LoadFailedIdsQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MonitorEventEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MonitorEventEntity", listener = listener)
    }

    /**
     * lastModified=0 works as a marker here: only rows whose error was recorded with lastModified
     * 0 are listed.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = -2038226268,
      sql = 
          """SELECT id FROM MonitorEventEntity WHERE orgId=? AND syncError IS NOT NULL AND lastModified=0""",
      mapper = mapper,
      parameters = 1
    ) {
      bindString(0, MonitorEventEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "MonitorEvent.sq:loadFailedIds"
  }

  private inner class LoadFirstNonDeletedTimestampFromRecordQuery<out T : Any>(
    public val recordId: Uuid?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("MonitorEventEntity", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("MonitorEventEntity", listener = listener)
    }

    /**
     * LIMIT 1 after the ascending sort keeps only the earliest timestamp. The IS-or-= switch again
     * handles a null recordId.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(
      identifier = null,
      sql = """SELECT timestamp FROM MonitorEventEntity WHERE recordId${if (recordId == null) " IS "
        else "="}? AND deleted=0 ORDER BY timestamp ASC LIMIT 1""",
      mapper = mapper,
      parameters = 1
    ) {
      bindString(0, recordId?.let { MonitorEventEntityAdapter.recordIdAdapter.encode(it) })
    }

    override fun toString(): String = "MonitorEvent.sq:loadFirstNonDeletedTimestampFromRecord"
  }
}
