/*
 * Reads and writes rows of the DrugInfusionEntity table through a SQLDelight SqlDriver, converting
 * between stored column values and Kotlin types with the adapters in DrugInfusionEntity.Adapter.
 * Each read method returns a Query whose inner class holds the SQL, binds the arguments when
 * executed and maps each cursor row through a caller-supplied mapper. Each write runs its
 * statement right away and then calls notifyQueries with the table name "DrugInfusionEntity".
 * Every Query class registers its listeners under that same name, so any write tells all live
 * queries on this table to re-run. The sync-related reads select rows by orgId,
 * serverLastSyncTime, lastModified and syncError.
 */
package vet.inpulse.core.client.database.recordData

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kotlin.uuid.Uuid
import vet.inpulse.core.client.database.DrugInfusionEntity
import vet.inpulse.core.client.database.recordData.drugInfusions.LoadMaxServerLastSyncTime

/**
 * The adapter is shared by every read and write, so a change to how a column is encoded must keep
 * encode and decode in step across all of them.
 */
public class DrugInfusionsQueries(
  driver: SqlDriver,
  private val DrugInfusionEntityAdapter: DrugInfusionEntity.Adapter,
) : TransacterImpl(driver) {
  /**
   * Reads columns 0 to 13 by position, so the table's column order must match the order of the
   * mapper parameters and of the insertOrReplace column list. Columns read with !! throw if the
   * stored value is NULL; recordId and timeUnit are decoded only when present, and finalTime,
   * dosageUnit and syncError pass through as raw nullable values. For example, amount is stored as
   * a double and becomes a Float through amountAdapter.
   */
  public fun <T: Any> loadNonDeletedFromRecord(recordId: Uuid?, mapper: (
    id: Uuid,
    recordId: Uuid?,
    orgId: Uuid,
    amount: Float,
    continuous: Boolean,
    drugId: Int,
    finalTime: Long?,
    initialTime: Long,
    timeUnit: Int?,
    dosageUnit: String?,
    deleted: Boolean,
    lastModified: Long,
    serverLastSyncTime: Long,
    syncError: String?
  ) -> T): Query<T> = LoadNonDeletedFromRecordQuery(recordId) { cursor ->
    mapper(
      DrugInfusionEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)?.let { DrugInfusionEntityAdapter.recordIdAdapter.decode(it) },
      DrugInfusionEntityAdapter.orgIdAdapter.decode(cursor.getString(2)!!),
      DrugInfusionEntityAdapter.amountAdapter.decode(cursor.getDouble(3)!!),
      cursor.getBoolean(4)!!,
      DrugInfusionEntityAdapter.drugIdAdapter.decode(cursor.getLong(5)!!),
      cursor.getLong(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)?.let { DrugInfusionEntityAdapter.timeUnitAdapter.decode(it) },
      cursor.getString(9),
      cursor.getBoolean(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)
    )
  }

  /**
   * Builds a DrugInfusionEntity from the mapped columns. The lambda parameter is named recordId_
   * so that it does not shadow the method's own recordId argument.
   */
  public fun loadNonDeletedFromRecord(recordId: Uuid?): Query<DrugInfusionEntity> =
      loadNonDeletedFromRecord(recordId) { id, recordId_, orgId, amount, continuous, drugId,
      finalTime, initialTime, timeUnit, dosageUnit, deleted, lastModified, serverLastSyncTime,
      syncError ->
    DrugInfusionEntity(
      id,
      recordId_,
      orgId,
      amount,
      continuous,
      drugId,
      finalTime,
      initialTime,
      timeUnit,
      dosageUnit,
      deleted,
      lastModified,
      serverLastSyncTime,
      syncError
    )
  }

  /**
   * Matches on id only, so soft-deleted rows are returned too. When nothing matches, the Query
   * yields no rows, and callers choose between SQLDelight's executeAsOne and executeAsOneOrNull.
   */
  public fun <T: Any> load(id: Uuid, mapper: (
    id: Uuid,
    recordId: Uuid?,
    orgId: Uuid,
    amount: Float,
    continuous: Boolean,
    drugId: Int,
    finalTime: Long?,
    initialTime: Long,
    timeUnit: Int?,
    dosageUnit: String?,
    deleted: Boolean,
    lastModified: Long,
    serverLastSyncTime: Long,
    syncError: String?
  ) -> T): Query<T> = LoadQuery(id) { cursor ->
    mapper(
      DrugInfusionEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)?.let { DrugInfusionEntityAdapter.recordIdAdapter.decode(it) },
      DrugInfusionEntityAdapter.orgIdAdapter.decode(cursor.getString(2)!!),
      DrugInfusionEntityAdapter.amountAdapter.decode(cursor.getDouble(3)!!),
      cursor.getBoolean(4)!!,
      DrugInfusionEntityAdapter.drugIdAdapter.decode(cursor.getLong(5)!!),
      cursor.getLong(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)?.let { DrugInfusionEntityAdapter.timeUnitAdapter.decode(it) },
      cursor.getString(9),
      cursor.getBoolean(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)
    )
  }

  /**
   * The lambda parameter is named id_ so that it does not shadow the id argument.
   */
  public fun load(id: Uuid): Query<DrugInfusionEntity> = load(id) { id_, recordId, orgId, amount,
      continuous, drugId, finalTime, initialTime, timeUnit, dosageUnit, deleted, lastModified,
      serverLastSyncTime, syncError ->
    DrugInfusionEntity(
      id_,
      recordId,
      orgId,
      amount,
      continuous,
      drugId,
      finalTime,
      initialTime,
      timeUnit,
      dosageUnit,
      deleted,
      lastModified,
      serverLastSyncTime,
      syncError
    )
  }

  /**
   * MAX in SQL always returns exactly one row, and its value is NULL when no row has the given
   * orgId. That is why the mapper receives a Long? and not a Long.
   */
  public fun <T: Any> loadMaxServerLastSyncTime(orgId: Uuid, mapper: (Long?) -> T): Query<T> =
      LoadMaxServerLastSyncTimeQuery(orgId) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Wraps the single nullable maximum in the LoadMaxServerLastSyncTime row type.
   */
  public fun loadMaxServerLastSyncTime(orgId: Uuid): Query<LoadMaxServerLastSyncTime> =
      loadMaxServerLastSyncTime(orgId) { MAX ->
    LoadMaxServerLastSyncTime(
      MAX
    )
  }

  /**
   * Compares serverLastSyncTime for exact equality, so passing the value returned by
   * loadMaxServerLastSyncTime lists the ids of the rows that share that latest time.
   */
  public fun listIdsWithServerSyncTime(orgId: Uuid, serverLastSyncTime: Long): Query<Uuid> =
      ListIdsWithServerSyncTimeQuery(orgId, serverLastSyncTime) { cursor ->
    DrugInfusionEntityAdapter.idAdapter.decode(cursor.getString(0)!!)
  }

  /**
   * Selects rows of orgId whose serverLastSyncTime is 0 and whose lastModified is above 0. Ids
   * listed in the id collection are left out, and value is the LIMIT on how many rows come back.
   */
  public fun <T: Any> loadEntitiesToBeUploaded(
    orgId: Uuid,
    id: Collection<Uuid>,
    value: Long,
    mapper: (
      id: Uuid,
      recordId: Uuid?,
      orgId: Uuid,
      amount: Float,
      continuous: Boolean,
      drugId: Int,
      finalTime: Long?,
      initialTime: Long,
      timeUnit: Int?,
      dosageUnit: String?,
      deleted: Boolean,
      lastModified: Long,
      serverLastSyncTime: Long,
      syncError: String?,
    ) -> T,
  ): Query<T> = LoadEntitiesToBeUploadedQuery(orgId, id, value) { cursor ->
    mapper(
      DrugInfusionEntityAdapter.idAdapter.decode(cursor.getString(0)!!),
      cursor.getString(1)?.let { DrugInfusionEntityAdapter.recordIdAdapter.decode(it) },
      DrugInfusionEntityAdapter.orgIdAdapter.decode(cursor.getString(2)!!),
      DrugInfusionEntityAdapter.amountAdapter.decode(cursor.getDouble(3)!!),
      cursor.getBoolean(4)!!,
      DrugInfusionEntityAdapter.drugIdAdapter.decode(cursor.getLong(5)!!),
      cursor.getLong(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)?.let { DrugInfusionEntityAdapter.timeUnitAdapter.decode(it) },
      cursor.getString(9),
      cursor.getBoolean(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)
    )
  }

  public fun loadEntitiesToBeUploaded(
    orgId: Uuid,
    id: Collection<Uuid>,
    value_: Long,
  ): Query<DrugInfusionEntity> = loadEntitiesToBeUploaded(orgId, id, value_) { id_, recordId, orgId_,
      amount, continuous, drugId, finalTime, initialTime, timeUnit, dosageUnit, deleted,
      lastModified, serverLastSyncTime, syncError ->
    DrugInfusionEntity(
      id_,
      recordId,
      orgId_,
      amount,
      continuous,
      drugId,
      finalTime,
      initialTime,
      timeUnit,
      dosageUnit,
      deleted,
      lastModified,
      serverLastSyncTime,
      syncError
    )
  }

  /**
   * Returns ids of orgId rows that carry a syncError while lastModified is 0. Such rows are never
   * picked by loadEntitiesToBeUploaded, because that query needs lastModified to be above 0.
   */
  public fun loadFailedIds(orgId: Uuid): Query<Uuid> = LoadFailedIdsQuery(orgId) { cursor ->
    DrugInfusionEntityAdapter.idAdapter.decode(cursor.getString(0)!!)
  }

  /**
   * Yields the earliest initialTime among non-deleted rows of the record, or no rows when there
   * are none; the !! holds because initialTime is read as non-null everywhere else in this class.
   */
  public fun loadFirstNonDeletedTimestampFromRecord(recordId: Uuid?): Query<Long> =
      LoadFirstNonDeletedTimestampFromRecordQuery(recordId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Binds all 14 columns in the order of the column list. INSERT OR REPLACE makes SQLite drop any
   * row that conflicts on a unique or primary key before inserting, so this call also serves to
   * overwrite an existing entity.
   */
  public fun insertOrReplace(DrugInfusionEntity: DrugInfusionEntity) {
    driver.execute(1561079139,
        """INSERT OR REPLACE INTO DrugInfusionEntity (id, recordId, orgId, amount, continuous, drugId, finalTime, initialTime, timeUnit, dosageUnit, deleted, lastModified, serverLastSyncTime, syncError) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""", 14) {
          bindString(0, DrugInfusionEntityAdapter.idAdapter.encode(DrugInfusionEntity.id))
          bindString(1,
              DrugInfusionEntity.recordId?.let { DrugInfusionEntityAdapter.recordIdAdapter.encode(it) })
          bindString(2, DrugInfusionEntityAdapter.orgIdAdapter.encode(DrugInfusionEntity.orgId))
          bindDouble(3, DrugInfusionEntityAdapter.amountAdapter.encode(DrugInfusionEntity.amount))
          bindBoolean(4, DrugInfusionEntity.continuous)
          bindLong(5, DrugInfusionEntityAdapter.drugIdAdapter.encode(DrugInfusionEntity.drugId))
          bindLong(6, DrugInfusionEntity.finalTime)
          bindLong(7, DrugInfusionEntity.initialTime)
          bindLong(8,
              DrugInfusionEntity.timeUnit?.let { DrugInfusionEntityAdapter.timeUnitAdapter.encode(it) })
          bindString(9, DrugInfusionEntity.dosageUnit)
          bindBoolean(10, DrugInfusionEntity.deleted)
          bindLong(11, DrugInfusionEntity.lastModified)
          bindLong(12, DrugInfusionEntity.serverLastSyncTime)
          bindString(13, DrugInfusionEntity.syncError)
        }
    // The emitted table name must match the key used in the Query classes' addListener calls, or
    // observers of this table would not refresh.
    notifyQueries(1561079139) { emit ->
      emit("DrugInfusionEntity")
    }
  }

  /**
   * Marks a row deleted without removing it, and sets lastModified at the same time. The deleted=0
   * filters in loadNonDeletedFromRecord and loadFirstNonDeletedTimestampFromRecord then hide the
   * row.
   */
  public fun updateDeletedStatus(
    deleted: Boolean,
    lastModified: Long,
    id: Uuid,
  ) {
    driver.execute(1428227693, """UPDATE DrugInfusionEntity SET deleted=?, lastModified=? WHERE id=?""", 3) {
          bindBoolean(0, deleted)
          bindLong(1, lastModified)
          bindString(2, DrugInfusionEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(1428227693) { emit ->
      emit("DrugInfusionEntity")
    }
  }

  /**
   * Changes only serverLastSyncTime and leaves lastModified untouched. Setting it to anything
   * other than 0 drops the row from loadEntitiesToBeUploaded.
   */
  public fun updateSyncTime(serverLastSyncTime: Long, id: Uuid) {
    driver.execute(-1798655546, """UPDATE DrugInfusionEntity SET serverLastSyncTime=? WHERE id=?""", 2) {
          bindLong(0, serverLastSyncTime)
          bindString(1, DrugInfusionEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(-1798655546) { emit ->
      emit("DrugInfusionEntity")
    }
  }

  /**
   * Also writes lastModified, which decides the row's place in the sync queries. For example,
   * updateSyncError("x", 0, id) makes loadFailedIds return id and keeps the row out of
   * loadEntitiesToBeUploaded. With a lastModified above 0 and serverLastSyncTime still 0, the row
   * is eligible for upload again.
   */
  public fun updateSyncError(
    syncError: String?,
    lastModified: Long,
    id: Uuid,
  ) {
    driver.execute(62673455, """UPDATE DrugInfusionEntity SET syncError=?, lastModified=? WHERE id=?""", 3) {
          bindString(0, syncError)
          bindLong(1, lastModified)
          bindString(2, DrugInfusionEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(62673455) { emit ->
      emit("DrugInfusionEntity")
    }
  }

  /**
   * Removes the row for good, unlike updateDeletedStatus, so no later query can see it.
   */
  public fun delete(id: Uuid) {
    driver.execute(1441791104, """DELETE FROM DrugInfusionEntity WHERE id=?""", 1) {
          bindString(0, DrugInfusionEntityAdapter.idAdapter.encode(id))
        }
    notifyQueries(1441791104) { emit ->
      emit("DrugInfusionEntity")
    }
  }

  public fun deleteAllFromRecord(recordId: Uuid?) {
    // A null recordId switches the SQL to "IS ?", because "= NULL" never matches in SQL. The SQL
    // text therefore differs between calls, which is why no fixed identifier is passed to execute.
    driver.execute(null, """DELETE FROM DrugInfusionEntity WHERE recordId${if (recordId == null) " IS " else "="}?""", 1) {
          bindString(0,
              recordId?.let { DrugInfusionEntityAdapter.recordIdAdapter.encode(it) })
        }
    notifyQueries(-614232964) { emit ->
      emit("DrugInfusionEntity")
    }
  }

  /**
   * As an inner class it uses the outer driver and adapter. Listeners are keyed by the table name,
   * so any write notified by this class re-runs the query.
   */
  private inner class LoadNonDeletedFromRecordQuery<out T : Any>(
    public val recordId: Uuid?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DrugInfusionEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DrugInfusionEntity", listener = listener)
    }

    /**
     * Uses the same IS/= switch as deleteAllFromRecord so that rows without a record can be
     * listed. The rows are ordered by initialTime, oldest first.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT * FROM DrugInfusionEntity WHERE recordId${if (recordId == null) " IS " else "="}? AND deleted=0 ORDER BY initialTime ASC""", mapper, 1) {
      bindString(0, recordId?.let { DrugInfusionEntityAdapter.recordIdAdapter.encode(it) })
    }

    override fun toString(): String = "DrugInfusions.sq:loadNonDeletedFromRecord"
  }

  private inner class LoadQuery<out T : Any>(
    public val id: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DrugInfusionEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DrugInfusionEntity", listener = listener)
    }

    /**
     * Binds the id through idAdapter, the same encoding insertOrReplace writes, so that the stored
     * text compares equal.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1172696315, """SELECT * FROM DrugInfusionEntity WHERE id=?""", mapper, 1)
        {
      bindString(0, DrugInfusionEntityAdapter.idAdapter.encode(id))
    }

    override fun toString(): String = "DrugInfusions.sq:load"
  }

  private inner class LoadMaxServerLastSyncTimeQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DrugInfusionEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DrugInfusionEntity", listener = listener)
    }

    /**
     * Filters on orgId only, so rows marked deleted also count toward the maximum.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1117781526,
        """SELECT MAX(serverLastSyncTime) FROM DrugInfusionEntity WHERE orgId=?""", mapper, 1) {
      bindString(0, DrugInfusionEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "DrugInfusions.sq:loadMaxServerLastSyncTime"
  }

  private inner class ListIdsWithServerSyncTimeQuery<out T : Any>(
    public val orgId: Uuid,
    public val serverLastSyncTime: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DrugInfusionEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DrugInfusionEntity", listener = listener)
    }

    /**
     * Binds orgId at index 0 and the exact sync time at index 1; two arguments in total.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-71012170, """SELECT id FROM DrugInfusionEntity WHERE orgId=? AND serverLastSyncTime=?""", mapper, 2) {
      bindString(0, DrugInfusionEntityAdapter.orgIdAdapter.encode(orgId))
      bindLong(1, serverLastSyncTime)
    }

    override fun toString(): String = "DrugInfusions.sq:listIdsWithServerSyncTime"
  }

  private inner class LoadEntitiesToBeUploadedQuery<out T : Any>(
    public val orgId: Uuid,
    public val id: Collection<Uuid>,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DrugInfusionEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DrugInfusionEntity", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // The placeholder list is built on every execution from the current size of id, so the SQL
      // text varies and null is passed as the identifier.
      val idIndexes = createArguments(count = id.size)
      // Bind indices go orgId at 0, then the ids at 1 through id.size, then the limit at id.size +
      // 1. For example, three ids give indices 0, 1–3 and 4, which is five arguments, matching 2 +
      // id.size.
      return driver.executeQuery(null, """
      |SELECT * FROM DrugInfusionEntity
      |WHERE orgId=? AND serverLastSyncTime=0 AND lastModified>0 AND id NOT IN $idIndexes LIMIT ?
      """.trimMargin(), mapper, 2 + id.size) {
        bindString(0, DrugInfusionEntityAdapter.orgIdAdapter.encode(orgId))
        id.forEachIndexed { index, id ->
          bindString(index + 1, DrugInfusionEntityAdapter.idAdapter.encode(id))
        }
        bindLong(id.size + 1, value)
      }
    }

    override fun toString(): String = "DrugInfusions.sq:loadEntitiesToBeUploaded"
  }

  private inner class LoadFailedIdsQuery<out T : Any>(
    public val orgId: Uuid,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DrugInfusionEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DrugInfusionEntity", listener = listener)
    }

    /**
     * IS NOT NULL is needed here, since "syncError != NULL" would match no rows in SQL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(461726336,
        """SELECT id FROM DrugInfusionEntity WHERE orgId=? AND syncError IS NOT NULL AND lastModified=0""", mapper, 1)
         {
      bindString(0, DrugInfusionEntityAdapter.orgIdAdapter.encode(orgId))
    }

    override fun toString(): String = "DrugInfusions.sq:loadFailedIds"
  }

  private inner class LoadFirstNonDeletedTimestampFromRecordQuery<out T : Any>(
    public val recordId: Uuid?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DrugInfusionEntity", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DrugInfusionEntity", listener = listener)
    }

    /**
     * Returns only the first row in initialTime order, which is the same row
     * loadNonDeletedFromRecord would list first for that record. The IS/= switch again lets a null
     * recordId match rows that have no record.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null,
        """SELECT initialTime FROM DrugInfusionEntity WHERE recordId${if (recordId == null) " IS " else "="}? AND deleted=0 ORDER BY initialTime ASC LIMIT 1""", mapper, 1)
         {
      bindString(0, recordId?.let { DrugInfusionEntityAdapter.recordIdAdapter.encode(it) })
    }

    override fun toString(): String =
        "DrugInfusions.sq:loadFirstNonDeletedTimestampFromRecord"
  }
}
