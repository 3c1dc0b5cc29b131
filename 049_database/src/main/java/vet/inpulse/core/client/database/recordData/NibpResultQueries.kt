/*
 * Gives typed reads and writes for the NibpResultEntity table through a SqlDriver. Each read
 * method wraps its bind values in a private inner Query class. That class runs the SQL only when
 * the query is executed and maps each cursor row through a caller-supplied mapper. Every write
 * executes its statement and then notifies listeners registered under "NibpResultEntity", so live
 * queries on that table re-run. The NibpResultEntity.Adapter converts ids and integer fields to
 * and from their stored String and Long forms. Cursor positions 0 to 22 must stay in the same
 * order as the table columns that SELECT * returns and the INSERT lists.
 */
package vet.inpulse.core.client.database.recordData

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlin.uuid.Uuid
import vet.inpulse.core.client.database.NibpResultEntity
import vet.inpulse.core.client.database.recordData.nibpResult.LoadMaxServerLastSyncTime

/**
 * The adapter is the only conversion point between Kotlin values and stored column values, and
 * every query and write in this class shares it. The driver passed in is the one exposed to the
 * inner classes through TransacterImpl.
 */
class NibpResultQueries(
  driver: SqlDriver,
  private val NibpResultEntityAdapter: NibpResultEntity.Adapter,
) : TransacterImpl(driver) {
  /**
   * Returns the non-deleted results of one record, earliest timestamp first, mapped into whatever
   * T the mapper builds. Each !! assumes the column is never NULL, so a NULL there throws while
   * the row is mapped. Nullable columns such as recordId and pulsePerMinute are decoded only when
   * present.
   */
  public fun <T : Any> loadNonDeletedFromRecord(recordId: Uuid?, mapper: (
    id: Uuid,
    recordId: Uuid?,
    orgId: Uuid,
    systolicValue: Int,
    meanValue: Int,
    diastolicValue: Int,
    timestamp: Long,
    systolicIndex: Int,
    meanIndex: Int,
    diastolicIndex: Int,
    leftTrimIndex: Int,
    rightTrimIndex: Int,
    calculatedSystolicIndex: Int,
    calculatedMeanIndex: Int,
    calculatedDiastolicIndex: Int,
    pulsePerMinute: Int?,
    lastModified: Long,
    deleted: Boolean,
    serverLastSyncTime: Long,
    syncError: String?,
    cuffSize: String?,
    request: String?,
    algorithmVersion: String?,
  ) -> T): Query<T> = LoadNonDeletedFromRecordQuery(recordId) { cursor ->
    mapper(
      NibpResultEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)?.let { NibpResultEntityAdapter.recordIdAdapter.decode(it) },
      NibpResultEntityAdapter.orgIdAdapter.decode(cursor.getString(2)!!),
      NibpResultEntityAdapter.systolicValueAdapter.decode(cursor.getLong(3)!!),
      NibpResultEntityAdapter.meanValueAdapter.decode(cursor.getLong(4)!!),
      NibpResultEntityAdapter.diastolicValueAdapter.decode(cursor.getLong(5)!!),
      cursor.getLong(6)!!,
      NibpResultEntityAdapter.systolicIndexAdapter.decode(cursor.getLong(7)!!),
      NibpResultEntityAdapter.meanIndexAdapter.decode(cursor.getLong(8)!!),
      NibpResultEntityAdapter.diastolicIndexAdapter.decode(cursor.getLong(9)!!),
      NibpResultEntityAdapter.leftTrimIndexAdapter.decode(cursor.getLong(10)!!),
      NibpResultEntityAdapter.rightTrimIndexAdapter.decode(cursor.getLong(11)!!),
      NibpResultEntityAdapter.calculatedSystolicIndexAdapter.decode(cursor.getLong(12)!!),
      NibpResultEntityAdapter.calculatedMeanIndexAdapter.decode(cursor.getLong(13)!!),
      NibpResultEntityAdapter.calculatedDiastolicIndexAdapter.decode(cursor.getLong(14)!!),
      cursor.getLong(15)?.let { NibpResultEntityAdapter.pulsePerMinuteAdapter.decode(it).toInt() },
      cursor.getLong(16)!!,
      cursor.getBoolean(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22)
    )
  }

  /**
   * Same query as the generic overload, using the NibpResultEntity constructor as the mapper, so
   * the lambda parameter order must match that constructor's parameter order.
   */
  public fun loadNonDeletedFromRecord(recordId: Uuid?): Query<NibpResultEntity> =
      loadNonDeletedFromRecord(recordId, ::NibpResultEntity)

  /**
   * Looks up a single row by id, so the Query yields at most one row if id is unique in the table.
   * Columns are decoded with the same 23-position mapping as the other full-row reads.
   */
  public fun <T : Any> load(id: Uuid, mapper: (
    id: Uuid,
    recordId: Uuid?,
    orgId: Uuid,
    systolicValue: Int,
    meanValue: Int,
    diastolicValue: Int,
    timestamp: Long,
    systolicIndex: Int,
    meanIndex: Int,
    diastolicIndex: Int,
    leftTrimIndex: Int,
    rightTrimIndex: Int,
    calculatedSystolicIndex: Int,
    calculatedMeanIndex: Int,
    calculatedDiastolicIndex: Int,
    pulsePerMinute: Int?,
    lastModified: Long,
    deleted: Boolean,
    serverLastSyncTime: Long,
    syncError: String?,
    cuffSize: String?,
    request: String?,
    algorithmVersion: String?,
  ) -> T): Query<T> = LoadQuery(id) { cursor ->
    mapper(
      NibpResultEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)?.let { NibpResultEntityAdapter.recordIdAdapter.decode(it) },
      NibpResultEntityAdapter.orgIdAdapter.decode(cursor.getString(2)!!),
      NibpResultEntityAdapter.systolicValueAdapter.decode(cursor.getLong(3)!!),
      NibpResultEntityAdapter.meanValueAdapter.decode(cursor.getLong(4)!!),
      NibpResultEntityAdapter.diastolicValueAdapter.decode(cursor.getLong(5)!!),
      cursor.getLong(6)!!,
      NibpResultEntityAdapter.systolicIndexAdapter.decode(cursor.getLong(7)!!),
      NibpResultEntityAdapter.meanIndexAdapter.decode(cursor.getLong(8)!!),
      NibpResultEntityAdapter.diastolicIndexAdapter.decode(cursor.getLong(9)!!),
      NibpResultEntityAdapter.leftTrimIndexAdapter.decode(cursor.getLong(10)!!),
      NibpResultEntityAdapter.rightTrimIndexAdapter.decode(cursor.getLong(11)!!),
      NibpResultEntityAdapter.calculatedSystolicIndexAdapter.decode(cursor.getLong(12)!!),
      NibpResultEntityAdapter.calculatedMeanIndexAdapter.decode(cursor.getLong(13)!!),
      NibpResultEntityAdapter.calculatedDiastolicIndexAdapter.decode(cursor.getLong(14)!!),
      cursor.getLong(15)?.let { NibpResultEntityAdapter.pulsePerMinuteAdapter.decode(it).toInt() },
      cursor.getLong(16)!!,
      cursor.getBoolean(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22)
    )
  }

  /**
   * Convenience overload producing NibpResultEntity rows directly.
   */
  public fun load(id: Uuid): Query<NibpResultEntity> = load(id, ::NibpResultEntity)

  /**
   * Finds the rows of a record taken at an exact timestamp. A null recordId matches rows whose
   * recordId is NULL, because the inner query switches to IS.
   */
  public fun <T : Any> loadUsingRecordIdAndTimestamp(
    recordId: Uuid?,
    timestamp: Long,
    mapper: (
    id: Uuid,
    recordId: Uuid?,
    orgId: Uuid,
    systolicValue: Int,
    meanValue: Int,
    diastolicValue: Int,
    timestamp: Long,
    systolicIndex: Int,
    meanIndex: Int,
    diastolicIndex: Int,
    leftTrimIndex: Int,
    rightTrimIndex: Int,
    calculatedSystolicIndex: Int,
    calculatedMeanIndex: Int,
    calculatedDiastolicIndex: Int,
    pulsePerMinute: Int?,
    lastModified: Long,
    deleted: Boolean,
    serverLastSyncTime: Long,
    syncError: String?,
    cuffSize: String?,
    request: String?,
    algorithmVersion: String?,
  ) -> T,
  ): Query<T> = LoadUsingRecordIdAndTimestampQuery(recordId, timestamp) { cursor ->
    mapper(
      NibpResultEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)?.let { NibpResultEntityAdapter.recordIdAdapter.decode(it) },
      NibpResultEntityAdapter.orgIdAdapter.decode(cursor.getString(2)!!),
      NibpResultEntityAdapter.systolicValueAdapter.decode(cursor.getLong(3)!!),
      NibpResultEntityAdapter.meanValueAdapter.decode(cursor.getLong(4)!!),
      NibpResultEntityAdapter.diastolicValueAdapter.decode(cursor.getLong(5)!!),
      cursor.getLong(6)!!,
      NibpResultEntityAdapter.systolicIndexAdapter.decode(cursor.getLong(7)!!),
      NibpResultEntityAdapter.meanIndexAdapter.decode(cursor.getLong(8)!!),
      NibpResultEntityAdapter.diastolicIndexAdapter.decode(cursor.getLong(9)!!),
      NibpResultEntityAdapter.leftTrimIndexAdapter.decode(cursor.getLong(10)!!),
      NibpResultEntityAdapter.rightTrimIndexAdapter.decode(cursor.getLong(11)!!),
      NibpResultEntityAdapter.calculatedSystolicIndexAdapter.decode(cursor.getLong(12)!!),
      NibpResultEntityAdapter.calculatedMeanIndexAdapter.decode(cursor.getLong(13)!!),
      NibpResultEntityAdapter.calculatedDiastolicIndexAdapter.decode(cursor.getLong(14)!!),
      cursor.getLong(15)?.let { NibpResultEntityAdapter.pulsePerMinuteAdapter.decode(it).toInt() },
      cursor.getLong(16)!!,
      cursor.getBoolean(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22)
    )
  }

  public fun loadUsingRecordIdAndTimestamp(recordId: Uuid?, timestamp: Long): Query<NibpResultEntity> =
      loadUsingRecordIdAndTimestamp(recordId, timestamp, ::NibpResultEntity)

  /**
   * MAX over zero matching rows still returns one row holding NULL, so the mapper receives a Long?
   * and must handle null. For example, an orgId with no results yields a single null rather than
   * an empty result.
   */
  public fun <T : Any> loadMaxServerLastSyncTime(orgId: Uuid, mapper: (Long?) -> T): Query<T> =
      LoadMaxServerLastSyncTimeQuery(orgId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Wraps the nullable maximum in LoadMaxServerLastSyncTime. The lambda parameter is named MAX as
   * it stands.
   */
  public fun loadMaxServerLastSyncTime(orgId: Uuid): Query<LoadMaxServerLastSyncTime> =
      loadMaxServerLastSyncTime(orgId) { MAX ->
    LoadMaxServerLastSyncTime(
      MAX
    )
  }

  /**
   * Returns the ids of every row in the org whose serverLastSyncTime equals the given value
   * exactly. Rows set by updateSyncTime with that value are included.
   */
  public fun listIdsWithServerSyncTime(orgId: Uuid, serverLastSyncTime: Long): Query<Uuid> =
      ListIdsWithServerSyncTimeQuery(orgId, serverLastSyncTime) { cursor ->
    NibpResultEntityAdapter.idAdapter.decode(cursor.getString(0)!!)
  }

  /**
   * Selects up to value rows in the org that have serverLastSyncTime 0 and lastModified greater
   * than 0, skipping every id in the collection. Passing already-fetched ids lets a caller page
   * through the pending rows. No ORDER BY is given, so which rows fill the limit is left to the
   * database.
   */
  public fun <T : Any> loadEntitiesToBeUploaded(
    orgId: Uuid,
    id: Collection<Uuid>,
    value: Long,
    mapper: (
    id: Uuid,
    recordId: Uuid?,
    orgId: Uuid,
    systolicValue: Int,
    meanValue: Int,
    diastolicValue: Int,
    timestamp: Long,
    systolicIndex: Int,
    meanIndex: Int,
    diastolicIndex: Int,
    leftTrimIndex: Int,
    rightTrimIndex: Int,
    calculatedSystolicIndex: Int,
    calculatedMeanIndex: Int,
    calculatedDiastolicIndex: Int,
    pulsePerMinute: Int?,
    lastModified: Long,
    deleted: Boolean,
    serverLastSyncTime: Long,
    syncError: String?,
    cuffSize: String?,
    request: String?,
    algorithmVersion: String?,
  ) -> T,
  ): Query<T> = LoadEntitiesToBeUploadedQuery(orgId, id, value) { cursor ->
    mapper(
      NibpResultEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)?.let { NibpResultEntityAdapter.recordIdAdapter.decode(it) },
      NibpResultEntityAdapter.orgIdAdapter.decode(cursor.getString(2)!!),
      NibpResultEntityAdapter.systolicValueAdapter.decode(cursor.getLong(3)!!),
      NibpResultEntityAdapter.meanValueAdapter.decode(cursor.getLong(4)!!),
      NibpResultEntityAdapter.diastolicValueAdapter.decode(cursor.getLong(5)!!),
      cursor.getLong(6)!!,
      NibpResultEntityAdapter.systolicIndexAdapter.decode(cursor.getLong(7)!!),
      NibpResultEntityAdapter.meanIndexAdapter.decode(cursor.getLong(8)!!),
      NibpResultEntityAdapter.diastolicIndexAdapter.decode(cursor.getLong(9)!!),
      NibpResultEntityAdapter.leftTrimIndexAdapter.decode(cursor.getLong(10)!!),
      NibpResultEntityAdapter.rightTrimIndexAdapter.decode(cursor.getLong(11)!!),
      NibpResultEntityAdapter.calculatedSystolicIndexAdapter.decode(cursor.getLong(12)!!),
      NibpResultEntityAdapter.calculatedMeanIndexAdapter.decode(cursor.getLong(13)!!),
      NibpResultEntityAdapter.calculatedDiastolicIndexAdapter.decode(cursor.getLong(14)!!),
      cursor.getLong(15)?.let { NibpResultEntityAdapter.pulsePerMinuteAdapter.decode(it).toInt() },
      cursor.getLong(16)!!,
      cursor.getBoolean(17)!!,
      cursor.getLong(18)!!,
      cursor.getString(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getString(22)
    )
  }

  /**
   * Overload mapping to NibpResultEntity, where value_ is forwarded as the row limit.
   */
  public fun loadEntitiesToBeUploaded(
    orgId: Uuid,
    id: Collection<Uuid>,
    value_: Long,
  ): Query<NibpResultEntity> = loadEntitiesToBeUploaded(orgId, id, value_, ::NibpResultEntity)

  /**
   * Lists ids in the org whose syncError is set and whose lastModified is 0. updateSyncError with
   * lastModified 0 is the write shown here that can produce that state.
   */
  public fun loadFailedIds(orgId: Uuid): Query<Uuid> = LoadFailedIdsQuery(orgId) { cursor ->
    NibpResultEntityAdapter.idAdapter.decode(cursor.getString(0)!!)
  }

  /**
   * Yields the smallest timestamp among the record's non-deleted rows, or no row at all if there
   * are none. The !! only fires if a matching row holds a NULL timestamp.
   */
  public fun loadFirstNonDeletedTimestampFromRecord(recordId: Uuid?): Query<Long> =
      LoadFirstNonDeletedTimestampFromRecordQuery(recordId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Writes all 23 fields of the entity in one statement. Any observer of the table is notified
   * afterwards.
   */
  public fun insertOrReplace(NibpResultEntity: NibpResultEntity) {
    // INSERT OR REPLACE deletes a row that conflicts on a unique or primary-key constraint and
    // inserts the new one. Columns not bound here do not survive a replace. Bind indexes 0 to 22
    // follow the column list exactly, so adding a column means updating the list, the placeholder
    // count 23 and every bind.
    driver.execute(270886561, """INSERT OR REPLACE INTO NibpResultEntity (id, recordId, orgId, systolicValue, meanValue, diastolicValue, timestamp, systolicIndex, meanIndex, diastolicIndex, leftTrimIndex, rightTrimIndex, calculatedSystolicIndex, calculatedMeanIndex, calculatedDiastolicIndex, pulsePerMinute, lastModified, deleted, serverLastSyncTime, syncError, cuffSize, request, algorithmVersion) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 23) {
          bindString(0, NibpResultEntityAdapter.idAdapter.encode(NibpResultEntity.id))
          // A null recordId is bound as SQL NULL without going through the adapter, since the
          // adapter only encodes non-null values.
          bindString(1, NibpResultEntity.recordId?.let {
           NibpResultEntityAdapter.recordIdAdapter.encode(it) })
          bindString(2, NibpResultEntityAdapter.orgIdAdapter.encode(NibpResultEntity.orgId))
          bindLong(3,
           NibpResultEntityAdapter.systolicValueAdapter.encode(NibpResultEntity.systolicValue))
          bindLong(4, NibpResultEntityAdapter.meanValueAdapter.encode(NibpResultEntity.meanValue))
          bindLong(5,
           NibpResultEntityAdapter.diastolicValueAdapter.encode(NibpResultEntity.diastolicValue))
          bindLong(6, NibpResultEntity.timestamp)
          bindLong(7, NibpResultEntityAdapter.systolicIndexAdapter.encode(NibpResultEntity.systolicIndex))
          bindLong(8, NibpResultEntityAdapter.meanIndexAdapter.encode(NibpResultEntity.meanIndex))
          bindLong(9, NibpResultEntityAdapter.diastolicIndexAdapter.encode(NibpResultEntity.diastolicIndex))
          bindLong(10,
           NibpResultEntityAdapter.leftTrimIndexAdapter.encode(NibpResultEntity.leftTrimIndex))
          bindLong(11,
           NibpResultEntityAdapter.rightTrimIndexAdapter.encode(NibpResultEntity.rightTrimIndex))
          bindLong(12,
           NibpResultEntityAdapter.calculatedSystolicIndexAdapter.encode(NibpResultEntity.calculatedSystolicIndex))
          bindLong(13,
           NibpResultEntityAdapter.calculatedMeanIndexAdapter.encode(NibpResultEntity.calculatedMeanIndex))
          bindLong(14,
           NibpResultEntityAdapter.calculatedDiastolicIndexAdapter.encode(NibpResultEntity.calculatedDiastolicIndex))
          // pulsePerMinute is optional, so a missing value is stored as NULL and read back as null
          // by the mappers.
          bindLong(15, NibpResultEntity.pulsePerMinute?.let {
           NibpResultEntityAdapter.pulsePerMinuteAdapter.encode(it) })
          bindLong(16, NibpResultEntity.lastModified)
          bindBoolean(17, NibpResultEntity.deleted)
          bindLong(18, NibpResultEntity.serverLastSyncTime)
          bindString(19, NibpResultEntity.syncError)
          bindString(20, NibpResultEntity.cuffSize)
          bindString(21, NibpResultEntity.request)
          bindString(22, NibpResultEntity.algorithmVersion)
        }
    // Notification happens after execute returns, so listeners re-query only once the row is
    // written. The same identifier is passed to execute and notifyQueries.
    notifyQueries(270886561) { emit ->
      emit("NibpResultEntity")
    }
  }

  /**
   * Flips the deleted flag and sets lastModified without removing the row. Rows flagged deleted=1
   * stop appearing in loadNonDeletedFromRecord and loadFirstNonDeletedTimestampFromRecord. They
   * can still be returned by load, loadUsingRecordIdAndTimestamp and the org-wide queries.
   */
  public fun updateDeletedStatus(
    deleted: Boolean,
    lastModified: Long,
    id: Uuid,
  ) {
    driver.execute(-94408533, """UPDATE NibpResultEntity SET deleted=?, lastModified=? WHERE id=?""", 3) {
          bindBoolean(0, deleted)
          bindLong(1, lastModified)
          bindString(2, NibpResultEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(-94408533) { emit ->
      emit("NibpResultEntity")
    }
  }

  /**
   * Setting a non-zero time takes the row out of loadEntitiesToBeUploaded, which requires
   * serverLastSyncTime=0. For example, after updateSyncTime(5, id) the row is returned by
   * listIdsWithServerSyncTime(org, 5) and counts toward loadMaxServerLastSyncTime. lastModified is
   * left untouched here.
   */
  public fun updateSyncTime(serverLastSyncTime: Long, id: Uuid) {
    driver.execute(-316254008, """UPDATE NibpResultEntity SET serverLastSyncTime=? WHERE id=?""", 2) {
          bindLong(0, serverLastSyncTime)
          bindString(1, NibpResultEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(-316254008) { emit ->
      emit("NibpResultEntity")
    }
  }

  /**
   * syncError may be null to clear it. With a non-null error and lastModified 0 the row shows up
   * in loadFailedIds and drops out of loadEntitiesToBeUploaded, which needs lastModified greater
   * than 0.
   */
  public fun updateSyncError(
    syncError: String?,
    lastModified: Long,
    id: Uuid,
  ) {
    driver.execute(-1227519123, """UPDATE NibpResultEntity SET syncError=?, lastModified=? WHERE id=?""", 3) {
          bindString(0, syncError)
          bindLong(1, lastModified)
          bindString(2, NibpResultEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(-1227519123) { emit ->
      emit("NibpResultEntity")
    }
  }

  /**
   * Removes the row outright, unlike updateDeletedStatus, which only flags it. Listeners are
   * notified even if no row matched.
   */
  public fun delete(id: Uuid) {
    driver.execute(-1516518014, """DELETE FROM NibpResultEntity WHERE id=?""", 1) {
          bindString(0, NibpResultEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(-1516518014) { emit ->
      emit("NibpResultEntity")
    }
  }

  /**
   * Deletes every row of a record, or every row whose recordId is NULL when recordId is null.
   */
  public fun deleteAllFromRecord(recordId: Uuid?) {
    // SQL compares NULL with = as unknown, so "recordId=NULL" would delete nothing. The text
    // therefore switches to IS for null. Because the statement text varies, null is passed as the
    // identifier instead of a fixed one.
    driver.execute(null, """DELETE FROM NibpResultEntity WHERE recordId${if (recordId ==
            null) " IS " else "="}?""", 1) {
          bindString(0, recordId?.let { NibpResultEntityAdapter.recordIdAdapter.encode(it) })
        }
    notifyQueries(-2136869190) { emit ->
      emit("NibpResultEntity")
    }
  }

  /**
   * Holds the recordId to bind and defers the SELECT until the Query is executed. It is
   * re-executed when a write notifies the table.
   */
  private inner class LoadNonDeletedFromRecordQuery<out T : Any>(
    public val recordId: Uuid?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listeners are keyed by table name, so any write in this class wakes this query, whether or
     * not the changed row belongs to its record.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("NibpResultEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("NibpResultEntity", listener = listener)
    }

    /**
     * Rows are ordered by timestamp ascending and exclude deleted ones. The IS/= choice lets a
     * null recordId match NULL rows, and the null identifier matches the varying SQL text.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """SELECT * FROM NibpResultEntity WHERE recordId${if (recordId ==
        null) " IS " else "="}? AND deleted=0 ORDER BY timestamp ASC""", mapper, 1) {
      bindString(0, recordId?.let { NibpResultEntityAdapter.recordIdAdapter.encode(it) })
    }

    override fun toString(): String = "NibpResult.sq:loadNonDeletedFromRecord"
  }

  /**
   * Query over a single id, re-run whenever the table is notified.
   */
  private inner class LoadQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("NibpResultEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("NibpResultEntity", listener = listener)
    }

    /**
     * The SQL text is fixed here, so a constant identifier is passed along with it.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-2003562883, """SELECT * FROM NibpResultEntity WHERE id=?""", mapper, 1) {
      bindString(0, NibpResultEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "NibpResult.sq:load"
  }

  /**
   * Carries both recordId and timestamp for binding. Both are read again at every execution.
   */
  private inner class LoadUsingRecordIdAndTimestampQuery<out T : Any>(
    public val recordId: Uuid?,
    public val timestamp: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("NibpResultEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("NibpResultEntity", listener = listener)
    }

    /**
     * recordId is bound at 0 and timestamp at 1, and the count 2 must match the placeholders in
     * the text.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """SELECT * FROM NibpResultEntity WHERE recordId${if (recordId ==
        null) " IS " else "="}? AND timestamp=?""", mapper, 2) {
      bindString(0, recordId?.let { NibpResultEntityAdapter.recordIdAdapter.encode(it) })
      bindLong(1, timestamp)
    }

    override fun toString(): String = "NibpResult.sq:loadUsingRecordIdAndTimestamp"
  }

  /**
   * Aggregate query over one org that always produces exactly one row.
   */
  private inner class LoadMaxServerLastSyncTimeQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("NibpResultEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("NibpResultEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(543770024, """SELECT MAX(serverLastSyncTime) FROM NibpResultEntity WHERE orgId=?""", mapper, 1) {
      bindString(0, NibpResultEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "NibpResult.sq:loadMaxServerLastSyncTime"
  }

  /**
   * Binds orgId then the exact sync time to compare with.
   */
  private inner class ListIdsWithServerSyncTimeQuery<out T : Any>(
    public val orgId: Uuid,
    public val serverLastSyncTime: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("NibpResultEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("NibpResultEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1590539380, """SELECT id FROM NibpResultEntity WHERE orgId=? AND serverLastSyncTime=?""", mapper, 2) {
      bindString(0, NibpResultEntityAdapter.orgIdAdapter.encode(orgId))
      bindLong(1, serverLastSyncTime)
    }

    override fun toString(): String = "NibpResult.sq:listIdsWithServerSyncTime"
  }

  /**
   * The excluded id collection is captured at construction, so later changes to a mutable
   * collection passed in would show up on re-execution.
   */
  private inner class LoadEntitiesToBeUploadedQuery<out T : Any>(
    public val orgId: Uuid,
    public val id: Collection<Uuid>,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("NibpResultEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("NibpResultEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments builds a parenthesised placeholder list sized to the collection. For three
      // ids the clause becomes NOT IN with three placeholders.
      val idIndexes = createArguments(count = id.size)
      // The statement text depends on the collection size, so null is passed as the identifier.
      // The placeholder count is 2 plus id.size: one for orgId, one per excluded id, and one for
      // LIMIT.
      return driver.executeQuery(null, """SELECT * FROM NibpResultEntity WHERE orgId=? AND serverLastSyncTime=0 AND lastModified>0 AND id NOT IN $idIndexes LIMIT ?""", mapper, 2 + id.size) {
        // Binding walks left to right through the SQL. For two ids, orgId goes to 0, the ids to 1
        // and 2, and the limit to 3. With an empty collection only orgId at 0 and the limit at 1
        // are bound.
        var parameterIndex = 0
        bindString(parameterIndex++, NibpResultEntityAdapter.orgIdAdapter.encode(orgId))
        id.forEach { id_ ->
          bindString(parameterIndex++, NibpResultEntityAdapter.idAdapter.encode(id_))
        }
        // parameterIndex is not incremented here because the limit is the last placeholder.
        bindLong(parameterIndex, value)
      }
    }

    override fun toString(): String = "NibpResult.sq:loadEntitiesToBeUploaded"
  }

  /**
   * Fixed-text query returning only ids of rows in the failed state described at loadFailedIds.
   */
  private inner class LoadFailedIdsQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("NibpResultEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("NibpResultEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-2122853570, """SELECT id FROM NibpResultEntity WHERE orgId=? AND syncError IS NOT NULL AND lastModified=0""", mapper, 1) {
      bindString(0, NibpResultEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "NibpResult.sq:loadFailedIds"
  }

  /**
   * Single-column query returning at most one timestamp because of LIMIT 1.
   */
  private inner class LoadFirstNonDeletedTimestampFromRecordQuery<out T : Any>(
    public val recordId: Uuid?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("NibpResultEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("NibpResultEntity", listener = listener)
    }

    /**
     * ORDER BY timestamp ASC with LIMIT 1 picks the earliest non-deleted timestamp. The recordId
     * comparison uses the same IS/= switch as the other record queries, so the identifier is null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, """SELECT timestamp FROM NibpResultEntity WHERE recordId${if (recordId ==
        null) " IS " else "="}? AND deleted=0 ORDER BY timestamp ASC LIMIT 1""", mapper, 1) {
      bindString(0, recordId?.let { NibpResultEntityAdapter.recordIdAdapter.encode(it) })
    }

    override fun toString(): String = "NibpResult.sq:loadFirstNonDeletedTimestampFromRecord"
  }
}
