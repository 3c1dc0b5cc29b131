/*
 * Runs every SQL statement of the signal store through a SqlDriver and turns cursor rows into the
 * row types. Write methods execute a statement under a fixed integer identifier, bind parameters
 * in column order, then call notifyQueries with the table name, so any Query listening on that
 * table is told to re-run. Read methods build a TableQuery, which runs nothing until the Query is
 * executed and which registers listeners with the driver by table name. Storage descriptor columns
 * are kept as strings: each passes through its adapter's encode on write and its adapter's decode
 * on read. Most signals use a pair of tables, an Uncompressed one whose data blob grows by
 * appending and another whose blobs come with storage descriptors.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * All statements of the signal store, one function per statement in the style SQLDelight
 * generates: inserts take a whole row, selects return a [Query] that maps each cursor row and
 * notifies its listeners when a statement changes one of the tables it reads. Storage columns
 * are converted with the table adapters.
 */
public class QueryQueries(
  driver: SqlDriver,
  private val EcgDataV1Adapter: EcgDataV1.Adapter,
  private val PpgDataV1Adapter: PpgDataV1.Adapter,
  private val TempV1Adapter: TempV1.Adapter,
  private val CapnoV1Adapter: CapnoV1.Adapter,
  private val Spo2V1Adapter: Spo2V1.Adapter,
  private val PpgPulseV1Adapter: PpgPulseV1.Adapter,
  private val EcgPulseV1Adapter: EcgPulseV1.Adapter,
  private val NibpV1Adapter: NibpV1.Adapter,
) : TransacterImpl(driver) {
  /**
   * A select bound to its parameters; listeners are registered on the tables it reads.
   */
  private inner class TableQuery<out T : Any>(
    private val identifier: Int,
    private val tables: Array<String>,
    private val sql: String,
    private val parameters: Int,
    private val binders: SqlPreparedStatement.() -> Unit,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers the listener under each table this select reads, so a notifyQueries call from any
     * write method that names one of these tables reaches it.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener(*tables, listener = listener)
    }

    /**
     * Must be given the same listener that was added, because removal is done per table name as
     * well.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(*tables, listener = listener)
    }

    /**
     * Hands the identifier, SQL, parameter count and binders to the driver on every execution.
     * SqlDriver implementations may cache prepared statements by identifier, so each distinct SQL
     * string here has its own number from 1 to 69.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
      driver.executeQuery(identifier, sql, mapper, parameters, binders)

    /**
     * Shows the SQL text, which helps tell queries apart in logs and debuggers.
     */
    override fun toString(): String = "Query.sq:$sql"
  }

  /**
   * Column indices follow the order of the table's columns, as SELECT * returns them. Only id is
   * asserted non-null; patient, finished and metadata may be null.
   */
  private fun mapRecord(cursor: SqlCursor): Record = Record(
      id = cursor.getString(0)!!,
      patient = cursor.getString(1),
      finished = cursor.getLong(2),
      metadata = cursor.getString(3),
  )

  /**
   * The !! on each required column throws a NullPointerException if the row has null there,
   * instead of building an invalid EcgV1.
   */
  private fun mapEcgV1(cursor: SqlCursor): EcgV1 = EcgV1(
      id = cursor.getString(0)!!,
      record_id = cursor.getString(1)!!,
      meta = cursor.getString(2),
      timestamp = cursor.getLong(3)!!,
      sampling_rate = cursor.getDouble(4)!!,
      channels = cursor.getLong(5)!!,
  )

  /**
   * The storage string is decoded by the adapter before the blobs are read. All nine signal blobs,
   * d1 through lead_off, may be null, so a chunk can carry only some leads.
   */
  private fun mapEcgDataV1(cursor: SqlCursor): EcgDataV1 = EcgDataV1(
      ecg_id = cursor.getString(0)!!,
      sequence = cursor.getLong(1)!!,
      samples = cursor.getLong(2)!!,
      storage = EcgDataV1Adapter.storageAdapter.decode(cursor.getString(3)!!),
      d1 = cursor.getBytes(4),
      d2 = cursor.getBytes(5),
      v1 = cursor.getBytes(6),
      v2 = cursor.getBytes(7),
      v3 = cursor.getBytes(8),
      v4 = cursor.getBytes(9),
      v5 = cursor.getBytes(10),
      v6 = cursor.getBytes(11),
      lead_off = cursor.getBytes(12),
  )

  /**
   * Same header layout as EcgV1 but without a channel count.
   */
  private fun mapPpgV1(cursor: SqlCursor): PpgV1 = PpgV1(
      id = cursor.getString(0)!!,
      record_id = cursor.getString(1)!!,
      meta = cursor.getString(2),
      timestamp = cursor.getLong(3)!!,
      sampling_rate = cursor.getDouble(4)!!,
  )

  /**
   * Unlike ECG chunks, both red and ir are required, so a row missing either one fails with a
   * NullPointerException.
   */
  private fun mapPpgDataV1(cursor: SqlCursor): PpgDataV1 = PpgDataV1(
      ppg_id = cursor.getString(0)!!,
      sequence = cursor.getLong(1)!!,
      samples = cursor.getLong(2)!!,
      storage = PpgDataV1Adapter.storageAdapter.decode(cursor.getString(3)!!),
      red = cursor.getBytes(4)!!,
      ir = cursor.getBytes(5)!!,
  )

  /**
   * All Uncompressed mappers read the same four columns: id, record_id, nullable meta and the
   * required data blob.
   */
  private fun mapTempV1Uncompressed(cursor: SqlCursor): TempV1Uncompressed = TempV1Uncompressed(
      id = cursor.getString(0)!!,
      record_id = cursor.getString(1)!!,
      meta = cursor.getString(2),
      data_ = cursor.getBytes(3)!!,
  )

  private fun mapEcgPulseV1Uncompressed(cursor: SqlCursor): EcgPulseV1Uncompressed = EcgPulseV1Uncompressed(
      id = cursor.getString(0)!!,
      record_id = cursor.getString(1)!!,
      meta = cursor.getString(2),
      data_ = cursor.getBytes(3)!!,
  )

  private fun mapPpgPulseV1Uncompressed(cursor: SqlCursor): PpgPulseV1Uncompressed = PpgPulseV1Uncompressed(
      id = cursor.getString(0)!!,
      record_id = cursor.getString(1)!!,
      meta = cursor.getString(2),
      data_ = cursor.getBytes(3)!!,
  )

  private fun mapSpo2V1Uncompressed(cursor: SqlCursor): Spo2V1Uncompressed = Spo2V1Uncompressed(
      id = cursor.getString(0)!!,
      record_id = cursor.getString(1)!!,
      meta = cursor.getString(2),
      data_ = cursor.getBytes(3)!!,
  )

  private fun mapCapnoV1Uncompressed(cursor: SqlCursor): CapnoV1Uncompressed = CapnoV1Uncompressed(
      id = cursor.getString(0)!!,
      record_id = cursor.getString(1)!!,
      meta = cursor.getString(2),
      data_ = cursor.getBytes(3)!!,
  )

  /**
   * Two descriptors are decoded here: timestamp_storage belongs to the timestamp blob and
   * temp_storage to temp1 and temp2. Only the two temperature blobs may be null.
   */
  private fun mapTempV1(cursor: SqlCursor): TempV1 = TempV1(
      id = cursor.getString(0)!!,
      record_id = cursor.getString(1)!!,
      meta = cursor.getString(2),
      timestamp_storage = TempV1Adapter.timestamp_storageAdapter.decode(cursor.getString(3)!!),
      timestamp = cursor.getBytes(4)!!,
      temp_storage = TempV1Adapter.temp_storageAdapter.decode(cursor.getString(5)!!),
      temp1 = cursor.getBytes(6),
      temp2 = cursor.getBytes(7),
  )

  /**
   * The storage descriptor sits at index 3, before the data blob at index 4, the same order
   * insertEcgPulseWaveform binds.
   */
  private fun mapEcgPulseV1(cursor: SqlCursor): EcgPulseV1 = EcgPulseV1(
      id = cursor.getString(0)!!,
      record_id = cursor.getString(1)!!,
      meta = cursor.getString(2),
      storage = EcgPulseV1Adapter.storageAdapter.decode(cursor.getString(3)!!),
      data_ = cursor.getBytes(4)!!,
  )

  private fun mapPpgPulseV1(cursor: SqlCursor): PpgPulseV1 = PpgPulseV1(
      id = cursor.getString(0)!!,
      record_id = cursor.getString(1)!!,
      meta = cursor.getString(2),
      storage = PpgPulseV1Adapter.storageAdapter.decode(cursor.getString(3)!!),
      data_ = cursor.getBytes(4)!!,
  )

  /**
   * Every column except meta is required; the two descriptors are decoded separately for the
   * timestamp and spo2 blobs.
   */
  private fun mapSpo2V1(cursor: SqlCursor): Spo2V1 = Spo2V1(
      id = cursor.getString(0)!!,
      record_id = cursor.getString(1)!!,
      meta = cursor.getString(2),
      timestamp_storage = Spo2V1Adapter.timestamp_storageAdapter.decode(cursor.getString(3)!!),
      timestamp = cursor.getBytes(4)!!,
      spo2_storage = Spo2V1Adapter.spo2_storageAdapter.decode(cursor.getString(5)!!),
      spo2 = cursor.getBytes(6)!!,
  )

  /**
   * A single values_storage descriptor covers all three value blobs: etco2, ico2 and resp_rate.
   */
  private fun mapCapnoV1(cursor: SqlCursor): CapnoV1 = CapnoV1(
      id = cursor.getString(0)!!,
      record_id = cursor.getString(1)!!,
      meta = cursor.getString(2),
      timestamp_storage = CapnoV1Adapter.timestamp_storageAdapter.decode(cursor.getString(3)!!),
      timestamp = cursor.getBytes(4)!!,
      values_storage = CapnoV1Adapter.values_storageAdapter.decode(cursor.getString(5)!!),
      etco2 = cursor.getBytes(6)!!,
      ico2 = cursor.getBytes(7)!!,
      resp_rate = cursor.getBytes(8)!!,
  )

  /**
   * sampling_rate is the last column, after the data blob, matching the column list of
   * insertNibpWaveform.
   */
  private fun mapNibpV1(cursor: SqlCursor): NibpV1 = NibpV1(
      id = cursor.getString(0)!!,
      record_id = cursor.getString(1)!!,
      meta = cursor.getString(2),
      timestamp = cursor.getLong(3)!!,
      start_deflation_index = cursor.getLong(4)!!,
      storage = NibpV1Adapter.storageAdapter.decode(cursor.getString(5)!!),
      data_ = cursor.getBytes(6)!!,
      sampling_rate = cursor.getDouble(7)!!,
  )

  /**
   * The parameter is named Record like its type. The four values are bound to placeholders 0 to 3
   * in the order of the INSERT column list.
   */
  public fun insertRecord(Record: Record) {
    driver.execute(1, """
        |INSERT INTO Record (id, patient, finished, metadata)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
      bindString(0, Record.id)
      bindString(1, Record.patient)
      bindLong(2, Record.finished)
      bindString(3, Record.metadata)
    }
    // Runs after the statement, so listeners of loadRecord and listAllRecords re-query and see the
    // new row.
    notifyQueries(1) { emit -> emit("Record") }
  }

  /**
   * A Query that runs the select each time it is executed; listeners on "Record" learn of changes
   * made by the write methods of this class.
   */
  public fun loadRecord(id: String): Query<Record> = TableQuery(2, arrayOf("Record"), "SELECT * FROM Record WHERE id = ?", 1, { bindString(0, id) }, ::mapRecord)

  public fun listAllRecords(): Query<Record> = TableQuery(3, arrayOf("Record"), "SELECT * FROM Record", 0, {  }, ::mapRecord)

  /**
   * finished is nullable and is bound as it is. An id that matches no row updates nothing, but
   * listeners are still notified.
   */
  public fun setRecordFinished(finished: Long?, id: String) {
    driver.execute(4, "UPDATE Record SET finished = ? WHERE id = ?", 2) {
      bindLong(0, finished)
      bindString(1, id)
    }
    notifyQueries(4) { emit -> emit("Record") }
  }

  /**
   * channels is bound as a Long, in the same position that mapEcgV1 reads it back.
   */
  public fun insertEcgWaveform(EcgV1: EcgV1) {
    driver.execute(5, """
        |INSERT INTO EcgV1 (id, record_id, meta, timestamp, sampling_rate, channels)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
      bindString(0, EcgV1.id)
      bindString(1, EcgV1.record_id)
      bindString(2, EcgV1.meta)
      bindLong(3, EcgV1.timestamp)
      bindDouble(4, EcgV1.sampling_rate)
      bindLong(5, EcgV1.channels)
    }
    notifyQueries(5) { emit -> emit("EcgV1") }
  }

  public fun loadEcgWaveform(id: String): Query<EcgV1> = TableQuery(6, arrayOf("EcgV1"), "SELECT * FROM EcgV1 WHERE id = ?", 1, { bindString(0, id) }, ::mapEcgV1)

  /**
   * Rows come back ordered by ascending timestamp.
   */
  public fun listEcgWaveformsFromRecord(record_id: String): Query<EcgV1> = TableQuery(7, arrayOf("EcgV1"), "SELECT * FROM EcgV1 WHERE record_id = ? ORDER BY timestamp", 1, { bindString(0, record_id) }, ::mapEcgV1)

  /**
   * The storage descriptor is encoded to a string before binding; d1 to lead_off may each be null.
   */
  public fun insertEcgWaveformData(EcgDataV1: EcgDataV1) {
    driver.execute(8, """
        |INSERT INTO EcgDataV1 (ecg_id, sequence, samples, storage, d1, d2, v1, v2, v3, v4, v5, v6, lead_off)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 13) {
      bindString(0, EcgDataV1.ecg_id)
      bindLong(1, EcgDataV1.sequence)
      bindLong(2, EcgDataV1.samples)
      bindString(3, EcgDataV1Adapter.storageAdapter.encode(EcgDataV1.storage))
      bindBytes(4, EcgDataV1.d1)
      bindBytes(5, EcgDataV1.d2)
      bindBytes(6, EcgDataV1.v1)
      bindBytes(7, EcgDataV1.v2)
      bindBytes(8, EcgDataV1.v3)
      bindBytes(9, EcgDataV1.v4)
      bindBytes(10, EcgDataV1.v5)
      bindBytes(11, EcgDataV1.v6)
      bindBytes(12, EcgDataV1.lead_off)
    }
    notifyQueries(8) { emit -> emit("EcgDataV1") }
  }

  /**
   * Both keys are bound, the string first and then the long, so one chunk is selected by waveform
   * and sequence.
   */
  public fun loadEcgWaveformData(ecg_id: String, sequence: Long): Query<EcgDataV1> = TableQuery(9, arrayOf("EcgDataV1"), "SELECT * FROM EcgDataV1 WHERE ecg_id = ? AND sequence = ?", 2, { bindString(0, ecg_id); bindLong(1, sequence) }, ::mapEcgDataV1)

  /**
   * COUNT(*) always returns exactly one row, 0 when the waveform has no chunks, so the !! cannot
   * fail.
   */
  public fun countChunksFromEcgWaveform(ecg_id: String): Query<Long> = TableQuery(10, arrayOf("EcgDataV1"), "SELECT COUNT(*) FROM EcgDataV1 WHERE ecg_id = ?", 1, { bindString(0, ecg_id) }) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * SUM over no rows returns NULL, so a waveform with no chunks gives TotalEcgSamples with null
   * rather than 0.
   */
  public fun totalEcgSamples(ecg_id: String): Query<TotalEcgSamples> = TableQuery(11, arrayOf("EcgDataV1"), "SELECT SUM(samples) FROM EcgDataV1 WHERE ecg_id = ?", 1, { bindString(0, ecg_id) }) { cursor ->
    TotalEcgSamples(cursor.getLong(0))
  }

  /**
   * Counts only the d1 and d2 blobs. A null d2 counts as 0, but a null d1 makes the whole row's
   * term NULL, which SUM skips. For example, d1 of 100 bytes with d2 null adds 100, while d1 null
   * adds nothing. The result is null when there are no chunks.
   */
  public fun totalEcgBlobSize(ecg_id: String): Query<TotalEcgBlobSize> = TableQuery(12, arrayOf("EcgDataV1"), "SELECT SUM(LENGTH(d1) + IFNULL(LENGTH(d2), 0)) FROM EcgDataV1 WHERE ecg_id = ?", 1, { bindString(0, ecg_id) }) { cursor ->
    TotalEcgBlobSize(cursor.getDouble(0))
  }

  /**
   * Five columns, with no channel count, unlike insertEcgWaveform.
   */
  public fun insertPpgWaveform(PpgV1: PpgV1) {
    driver.execute(13, """
        |INSERT INTO PpgV1 (id, record_id, meta, timestamp, sampling_rate)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
      bindString(0, PpgV1.id)
      bindString(1, PpgV1.record_id)
      bindString(2, PpgV1.meta)
      bindLong(3, PpgV1.timestamp)
      bindDouble(4, PpgV1.sampling_rate)
    }
    notifyQueries(13) { emit -> emit("PpgV1") }
  }

  public fun loadPpgWaveform(id: String): Query<PpgV1> = TableQuery(14, arrayOf("PpgV1"), "SELECT * FROM PpgV1 WHERE id = ?", 1, { bindString(0, id) }, ::mapPpgV1)

  public fun listPpgWaveformsFromRecord(record_id: String): Query<PpgV1> = TableQuery(15, arrayOf("PpgV1"), "SELECT * FROM PpgV1 WHERE record_id = ? ORDER BY timestamp", 1, { bindString(0, record_id) }, ::mapPpgV1)

  /**
   * red and ir are both bound as blobs after the encoded storage descriptor.
   */
  public fun insertPpgWaveformData(PpgDataV1: PpgDataV1) {
    driver.execute(16, """
        |INSERT INTO PpgDataV1 (ppg_id, sequence, samples, storage, red, ir)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
      bindString(0, PpgDataV1.ppg_id)
      bindLong(1, PpgDataV1.sequence)
      bindLong(2, PpgDataV1.samples)
      bindString(3, PpgDataV1Adapter.storageAdapter.encode(PpgDataV1.storage))
      bindBytes(4, PpgDataV1.red)
      bindBytes(5, PpgDataV1.ir)
    }
    notifyQueries(16) { emit -> emit("PpgDataV1") }
  }

  public fun loadPpgWaveformData(ppg_id: String, sequence: Long): Query<PpgDataV1> = TableQuery(17, arrayOf("PpgDataV1"), "SELECT * FROM PpgDataV1 WHERE ppg_id = ? AND sequence = ?", 2, { bindString(0, ppg_id); bindLong(1, sequence) }, ::mapPpgDataV1)

  /**
   * Returns 0 rather than null for a waveform with no chunks, as COUNT(*) always does.
   */
  public fun countChunksFromPpgWaveform(ppg_id: String): Query<Long> = TableQuery(18, arrayOf("PpgDataV1"), "SELECT COUNT(*) FROM PpgDataV1 WHERE ppg_id = ?", 1, { bindString(0, ppg_id) }) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Null when the waveform has no chunks, as SUM returns NULL over no rows.
   */
  public fun totalPpgSamples(ppg_id: String): Query<TotalPpgSamples> = TableQuery(19, arrayOf("PpgDataV1"), "SELECT SUM(samples) FROM PpgDataV1 WHERE ppg_id = ?", 1, { bindString(0, ppg_id) }) { cursor ->
    TotalPpgSamples(cursor.getLong(0))
  }

  /**
   * No IFNULL is needed because red and ir are required; the sum is null only when no chunk
   * matches.
   */
  public fun totalPpgBlobSize(ppg_id: String): Query<TotalPpgBlobSize> = TableQuery(20, arrayOf("PpgDataV1"), "SELECT SUM(LENGTH(red) + LENGTH(ir)) FROM PpgDataV1 WHERE ppg_id = ?", 1, { bindString(0, ppg_id) }) { cursor ->
    TotalPpgBlobSize(cursor.getLong(0))
  }

  /**
   * Starts an append-only row; later bytes are added with addTempData.
   */
  public fun insertTempWaveformUncompressed(TempV1Uncompressed: TempV1Uncompressed) {
    driver.execute(21, """
        |INSERT INTO TempV1Uncompressed (id, record_id, meta, data)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
      bindString(0, TempV1Uncompressed.id)
      bindString(1, TempV1Uncompressed.record_id)
      bindString(2, TempV1Uncompressed.meta)
      bindBytes(3, TempV1Uncompressed.data_)
    }
    notifyQueries(21) { emit -> emit("TempV1Uncompressed") }
  }

  public fun loadTempWaveformUncompressed(id: String): Query<TempV1Uncompressed> = TableQuery(22, arrayOf("TempV1Uncompressed"), "SELECT * FROM TempV1Uncompressed WHERE id = ?", 1, { bindString(0, id) }, ::mapTempV1Uncompressed)

  /**
   * Appends the bytes to the end of the stored blob. In SQLite, || gives text, so CAST turns the
   * result back into a BLOB. data_ is bound first and id second, matching the placeholders. An id
   * with no row changes nothing.
   */
  public fun addTempData(data_: ByteArray, id: String) {
    driver.execute(23, "UPDATE TempV1Uncompressed SET data = CAST(data || ? AS BLOB) WHERE id = ?", 2) {
      bindBytes(0, data_)
      bindString(1, id)
    }
    notifyQueries(23) { emit -> emit("TempV1Uncompressed") }
  }

  /**
   * Returns ids only, so the caller can walk the Uncompressed rows without loading their blobs.
   */
  public fun listAllTempUncompressed(): Query<String> = TableQuery(24, arrayOf("TempV1Uncompressed"), "SELECT id FROM TempV1Uncompressed", 0, {  }) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Deletes by id; a missing id deletes nothing and still notifies listeners.
   */
  public fun deleteTempUncompressed(id: String) {
    driver.execute(25, "DELETE FROM TempV1Uncompressed WHERE id = ?", 1) {
      bindString(0, id)
    }
    notifyQueries(25) { emit -> emit("TempV1Uncompressed") }
  }

  /**
   * Both descriptors are encoded before binding; temp1 and temp2 may be null.
   */
  public fun insertTempWaveform(TempV1: TempV1) {
    driver.execute(26, """
        |INSERT INTO TempV1 (id, record_id, meta, timestamp_storage, timestamp, temp_storage, temp1, temp2)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
      bindString(0, TempV1.id)
      bindString(1, TempV1.record_id)
      bindString(2, TempV1.meta)
      bindString(3, TempV1Adapter.timestamp_storageAdapter.encode(TempV1.timestamp_storage))
      bindBytes(4, TempV1.timestamp)
      bindString(5, TempV1Adapter.temp_storageAdapter.encode(TempV1.temp_storage))
      bindBytes(6, TempV1.temp1)
      bindBytes(7, TempV1.temp2)
    }
    notifyQueries(26) { emit -> emit("TempV1") }
  }

  /**
   * Loads the whole row, including every blob.
   */
  public fun loadTemp(id: String): Query<TempV1> = TableQuery(27, arrayOf("TempV1"), "SELECT * FROM TempV1 WHERE id = ?", 1, { bindString(0, id) }, ::mapTempV1)

  /**
   * Selects only id and meta, so listing the waveforms of a record loads none of the blobs.
   */
  public fun listTempWaveformsFromRecord(record_id: String): Query<ListTempWaveformsFromRecord> = TableQuery(28, arrayOf("TempV1"), "SELECT id, meta FROM TempV1 WHERE record_id = ?", 1, { bindString(0, record_id) }) { cursor ->
    ListTempWaveformsFromRecord(cursor.getString(0)!!, cursor.getString(1))
  }

  /**
   * Reads the Uncompressed table, so its listeners depend on writes to that table and not to
   * TempV1.
   */
  public fun listTempUncompressedWaveformsFromRecord(record_id: String): Query<ListTempUncompressedWaveformsFromRecord> = TableQuery(29, arrayOf("TempV1Uncompressed"), "SELECT id, meta FROM TempV1Uncompressed WHERE record_id = ?", 1, { bindString(0, record_id) }) { cursor ->
    ListTempUncompressedWaveformsFromRecord(cursor.getString(0)!!, cursor.getString(1))
  }

  public fun insertEcgPulseUncompressed(EcgPulseV1Uncompressed: EcgPulseV1Uncompressed) {
    driver.execute(30, """
        |INSERT INTO EcgPulseV1Uncompressed (id, record_id, meta, data)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
      bindString(0, EcgPulseV1Uncompressed.id)
      bindString(1, EcgPulseV1Uncompressed.record_id)
      bindString(2, EcgPulseV1Uncompressed.meta)
      bindBytes(3, EcgPulseV1Uncompressed.data_)
    }
    notifyQueries(30) { emit -> emit("EcgPulseV1Uncompressed") }
  }

  public fun loadEcgPulseUncompressed(id: String): Query<EcgPulseV1Uncompressed> = TableQuery(31, arrayOf("EcgPulseV1Uncompressed"), "SELECT * FROM EcgPulseV1Uncompressed WHERE id = ?", 1, { bindString(0, id) }, ::mapEcgPulseV1Uncompressed)

  /**
   * Same append as addTempData, against EcgPulseV1Uncompressed, with the same CAST back to BLOB.
   */
  public fun addEcgPulseDataUncompressed(data_: ByteArray, id: String) {
    driver.execute(32, "UPDATE EcgPulseV1Uncompressed SET data = CAST(data || ? AS BLOB) WHERE id = ?", 2) {
      bindBytes(0, data_)
      bindString(1, id)
    }
    notifyQueries(32) { emit -> emit("EcgPulseV1Uncompressed") }
  }

  /**
   * The ids are what deleteEcgPulseUncompressed takes.
   */
  public fun listAllEcgPulseUncompressed(): Query<String> = TableQuery(33, arrayOf("EcgPulseV1Uncompressed"), "SELECT id FROM EcgPulseV1Uncompressed", 0, {  }) { cursor ->
    cursor.getString(0)!!
  }

  public fun deleteEcgPulseUncompressed(id: String) {
    driver.execute(34, "DELETE FROM EcgPulseV1Uncompressed WHERE id = ?", 1) {
      bindString(0, id)
    }
    notifyQueries(34) { emit -> emit("EcgPulseV1Uncompressed") }
  }

  /**
   * The encoded storage descriptor is bound before the data blob, in the order of the column list.
   */
  public fun insertEcgPulseWaveform(EcgPulseV1: EcgPulseV1) {
    driver.execute(35, """
        |INSERT INTO EcgPulseV1 (id, record_id, meta, storage, data)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
      bindString(0, EcgPulseV1.id)
      bindString(1, EcgPulseV1.record_id)
      bindString(2, EcgPulseV1.meta)
      bindString(3, EcgPulseV1Adapter.storageAdapter.encode(EcgPulseV1.storage))
      bindBytes(4, EcgPulseV1.data_)
    }
    notifyQueries(35) { emit -> emit("EcgPulseV1") }
  }

  public fun loadEcgPulse(id: String): Query<EcgPulseV1> = TableQuery(36, arrayOf("EcgPulseV1"), "SELECT * FROM EcgPulseV1 WHERE id = ?", 1, { bindString(0, id) }, ::mapEcgPulseV1)

  /**
   * Returns id and nullable meta only; use loadEcgPulse to get the data.
   */
  public fun listEcgPulseWaveformsFromRecord(record_id: String): Query<ListEcgPulseWaveformsFromRecord> = TableQuery(37, arrayOf("EcgPulseV1"), "SELECT id, meta FROM EcgPulseV1 WHERE record_id = ?", 1, { bindString(0, record_id) }) { cursor ->
    ListEcgPulseWaveformsFromRecord(cursor.getString(0)!!, cursor.getString(1))
  }

  public fun listEcgPulseUncompressedWaveformsFromRecord(record_id: String): Query<ListEcgPulseUncompressedWaveformsFromRecord> = TableQuery(38, arrayOf("EcgPulseV1Uncompressed"), "SELECT id, meta FROM EcgPulseV1Uncompressed WHERE record_id = ?", 1, { bindString(0, record_id) }) { cursor ->
    ListEcgPulseUncompressedWaveformsFromRecord(cursor.getString(0)!!, cursor.getString(1))
  }

  /**
   * Creates the row that addPpgPulseDataUncompressed appends to later.
   */
  public fun insertPpgPulseWaveformUncompressed(PpgPulseV1Uncompressed: PpgPulseV1Uncompressed) {
    driver.execute(39, """
        |INSERT INTO PpgPulseV1Uncompressed (id, record_id, meta, data)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
      bindString(0, PpgPulseV1Uncompressed.id)
      bindString(1, PpgPulseV1Uncompressed.record_id)
      bindString(2, PpgPulseV1Uncompressed.meta)
      bindBytes(3, PpgPulseV1Uncompressed.data_)
    }
    notifyQueries(39) { emit -> emit("PpgPulseV1Uncompressed") }
  }

  public fun loadPpgPulseWaveformUncompressed(id: String): Query<PpgPulseV1Uncompressed> = TableQuery(40, arrayOf("PpgPulseV1Uncompressed"), "SELECT * FROM PpgPulseV1Uncompressed WHERE id = ?", 1, { bindString(0, id) }, ::mapPpgPulseV1Uncompressed)

  /**
   * Appends to the blob with ||; if no row matches id, the bytes are dropped without an error.
   */
  public fun addPpgPulseDataUncompressed(data_: ByteArray, id: String) {
    driver.execute(41, "UPDATE PpgPulseV1Uncompressed SET data = CAST(data || ? AS BLOB) WHERE id = ?", 2) {
      bindBytes(0, data_)
      bindString(1, id)
    }
    notifyQueries(41) { emit -> emit("PpgPulseV1Uncompressed") }
  }

  public fun listAllPpgPulseUncompressed(): Query<String> = TableQuery(42, arrayOf("PpgPulseV1Uncompressed"), "SELECT id FROM PpgPulseV1Uncompressed", 0, {  }) { cursor ->
    cursor.getString(0)!!
  }

  public fun deletePpgPulseUncompressed(id: String) {
    driver.execute(43, "DELETE FROM PpgPulseV1Uncompressed WHERE id = ?", 1) {
      bindString(0, id)
    }
    notifyQueries(43) { emit -> emit("PpgPulseV1Uncompressed") }
  }

  /**
   * Same layout as insertEcgPulseWaveform, against PpgPulseV1.
   */
  public fun insertPpgPulseWaveform(PpgPulseV1: PpgPulseV1) {
    driver.execute(44, """
        |INSERT INTO PpgPulseV1 (id, record_id, meta, storage, data)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
      bindString(0, PpgPulseV1.id)
      bindString(1, PpgPulseV1.record_id)
      bindString(2, PpgPulseV1.meta)
      bindString(3, PpgPulseV1Adapter.storageAdapter.encode(PpgPulseV1.storage))
      bindBytes(4, PpgPulseV1.data_)
    }
    notifyQueries(44) { emit -> emit("PpgPulseV1") }
  }

  public fun loadPpgPulse(id: String): Query<PpgPulseV1> = TableQuery(45, arrayOf("PpgPulseV1"), "SELECT * FROM PpgPulseV1 WHERE id = ?", 1, { bindString(0, id) }, ::mapPpgPulseV1)

  public fun listPpgPulseWaveformsFromRecord(record_id: String): Query<ListPpgPulseWaveformsFromRecord> = TableQuery(46, arrayOf("PpgPulseV1"), "SELECT id, meta FROM PpgPulseV1 WHERE record_id = ?", 1, { bindString(0, record_id) }) { cursor ->
    ListPpgPulseWaveformsFromRecord(cursor.getString(0)!!, cursor.getString(1))
  }

  public fun listPpgPulseUncompressedWaveformsFromRecord(record_id: String): Query<ListPpgPulseUncompressedWaveformsFromRecord> = TableQuery(47, arrayOf("PpgPulseV1Uncompressed"), "SELECT id, meta FROM PpgPulseV1Uncompressed WHERE record_id = ?", 1, { bindString(0, record_id) }) { cursor ->
    ListPpgPulseUncompressedWaveformsFromRecord(cursor.getString(0)!!, cursor.getString(1))
  }

  /**
   * Creates the row that addSpo2DataUncompressed appends to later.
   */
  public fun insertSpo2WaveformUncompressed(Spo2V1Uncompressed: Spo2V1Uncompressed) {
    driver.execute(48, """
        |INSERT INTO Spo2V1Uncompressed (id, record_id, meta, data)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
      bindString(0, Spo2V1Uncompressed.id)
      bindString(1, Spo2V1Uncompressed.record_id)
      bindString(2, Spo2V1Uncompressed.meta)
      bindBytes(3, Spo2V1Uncompressed.data_)
    }
    notifyQueries(48) { emit -> emit("Spo2V1Uncompressed") }
  }

  public fun loadSpo2WaveformUncompressed(id: String): Query<Spo2V1Uncompressed> = TableQuery(49, arrayOf("Spo2V1Uncompressed"), "SELECT * FROM Spo2V1Uncompressed WHERE id = ?", 1, { bindString(0, id) }, ::mapSpo2V1Uncompressed)

  /**
   * The same append as the other Uncompressed tables, with CAST needed because || produces text.
   */
  public fun addSpo2DataUncompressed(data_: ByteArray, id: String) {
    driver.execute(50, "UPDATE Spo2V1Uncompressed SET data = CAST(data || ? AS BLOB) WHERE id = ?", 2) {
      bindBytes(0, data_)
      bindString(1, id)
    }
    notifyQueries(50) { emit -> emit("Spo2V1Uncompressed") }
  }

  public fun listAllSpo2Uncompressed(): Query<String> = TableQuery(51, arrayOf("Spo2V1Uncompressed"), "SELECT id FROM Spo2V1Uncompressed", 0, {  }) { cursor ->
    cursor.getString(0)!!
  }

  public fun deleteSpo2Uncompressed(id: String) {
    driver.execute(52, "DELETE FROM Spo2V1Uncompressed WHERE id = ?", 1) {
      bindString(0, id)
    }
    notifyQueries(52) { emit -> emit("Spo2V1Uncompressed") }
  }

  /**
   * Seven parameters: two encoded descriptors, each bound right before the blobs it describes.
   */
  public fun insertSpo2Waveform(Spo2V1: Spo2V1) {
    driver.execute(53, """
        |INSERT INTO Spo2V1 (id, record_id, meta, timestamp_storage, timestamp, spo2_storage, spo2)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
      bindString(0, Spo2V1.id)
      bindString(1, Spo2V1.record_id)
      bindString(2, Spo2V1.meta)
      bindString(3, Spo2V1Adapter.timestamp_storageAdapter.encode(Spo2V1.timestamp_storage))
      bindBytes(4, Spo2V1.timestamp)
      bindString(5, Spo2V1Adapter.spo2_storageAdapter.encode(Spo2V1.spo2_storage))
      bindBytes(6, Spo2V1.spo2)
    }
    notifyQueries(53) { emit -> emit("Spo2V1") }
  }

  public fun loadSpo2(id: String): Query<Spo2V1> = TableQuery(54, arrayOf("Spo2V1"), "SELECT * FROM Spo2V1 WHERE id = ?", 1, { bindString(0, id) }, ::mapSpo2V1)

  public fun listSpo2WaveformsFromRecord(record_id: String): Query<ListSpo2WaveformsFromRecord> = TableQuery(55, arrayOf("Spo2V1"), "SELECT id, meta FROM Spo2V1 WHERE record_id = ?", 1, { bindString(0, record_id) }) { cursor ->
    ListSpo2WaveformsFromRecord(cursor.getString(0)!!, cursor.getString(1))
  }

  /**
   * Lists the Uncompressed rows of a record by id and meta, without their data.
   */
  public fun listSpo2UncompressedWaveformsFromRecord(record_id: String): Query<ListSpo2UncompressedWaveformsFromRecord> = TableQuery(56, arrayOf("Spo2V1Uncompressed"), "SELECT id, meta FROM Spo2V1Uncompressed WHERE record_id = ?", 1, { bindString(0, record_id) }) { cursor ->
    ListSpo2UncompressedWaveformsFromRecord(cursor.getString(0)!!, cursor.getString(1))
  }

  public fun insertCapnoWaveformUncompressed(CapnoV1Uncompressed: CapnoV1Uncompressed) {
    driver.execute(57, """
        |INSERT INTO CapnoV1Uncompressed (id, record_id, meta, data)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
      bindString(0, CapnoV1Uncompressed.id)
      bindString(1, CapnoV1Uncompressed.record_id)
      bindString(2, CapnoV1Uncompressed.meta)
      bindBytes(3, CapnoV1Uncompressed.data_)
    }
    notifyQueries(57) { emit -> emit("CapnoV1Uncompressed") }
  }

  public fun loadCapnoWaveformUncompressed(id: String): Query<CapnoV1Uncompressed> = TableQuery(58, arrayOf("CapnoV1Uncompressed"), "SELECT * FROM CapnoV1Uncompressed WHERE id = ?", 1, { bindString(0, id) }, ::mapCapnoV1Uncompressed)

  /**
   * Appends to CapnoV1Uncompressed; listeners of that table are notified even when no row matched.
   */
  public fun addCapnoDataUncompressed(data_: ByteArray, id: String) {
    driver.execute(59, "UPDATE CapnoV1Uncompressed SET data = CAST(data || ? AS BLOB) WHERE id = ?", 2) {
      bindBytes(0, data_)
      bindString(1, id)
    }
    notifyQueries(59) { emit -> emit("CapnoV1Uncompressed") }
  }

  public fun listAllCapnoUncompressed(): Query<String> = TableQuery(60, arrayOf("CapnoV1Uncompressed"), "SELECT id FROM CapnoV1Uncompressed", 0, {  }) { cursor ->
    cursor.getString(0)!!
  }

  public fun deleteCapnoUncompressed(id: String) {
    driver.execute(61, "DELETE FROM CapnoV1Uncompressed WHERE id = ?", 1) {
      bindString(0, id)
    }
    notifyQueries(61) { emit -> emit("CapnoV1Uncompressed") }
  }

  /**
   * One encoded values_storage is bound for the three value blobs that follow it.
   */
  public fun insertCapnoWaveform(CapnoV1: CapnoV1) {
    driver.execute(62, """
        |INSERT INTO CapnoV1 (id, record_id, meta, timestamp_storage, timestamp, values_storage, etco2, ico2, resp_rate)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
      bindString(0, CapnoV1.id)
      bindString(1, CapnoV1.record_id)
      bindString(2, CapnoV1.meta)
      bindString(3, CapnoV1Adapter.timestamp_storageAdapter.encode(CapnoV1.timestamp_storage))
      bindBytes(4, CapnoV1.timestamp)
      bindString(5, CapnoV1Adapter.values_storageAdapter.encode(CapnoV1.values_storage))
      bindBytes(6, CapnoV1.etco2)
      bindBytes(7, CapnoV1.ico2)
      bindBytes(8, CapnoV1.resp_rate)
    }
    notifyQueries(62) { emit -> emit("CapnoV1") }
  }

  public fun loadCapno(id: String): Query<CapnoV1> = TableQuery(63, arrayOf("CapnoV1"), "SELECT * FROM CapnoV1 WHERE id = ?", 1, { bindString(0, id) }, ::mapCapnoV1)

  /**
   * Selects only id and meta, leaving the four blobs unread.
   */
  public fun listCapnoWaveformsFromRecord(record_id: String): Query<ListCapnoWaveformsFromRecord> = TableQuery(64, arrayOf("CapnoV1"), "SELECT id, meta FROM CapnoV1 WHERE record_id = ?", 1, { bindString(0, record_id) }) { cursor ->
    ListCapnoWaveformsFromRecord(cursor.getString(0)!!, cursor.getString(1))
  }

  public fun listCapnoUncompressedWaveformsFromRecord(record_id: String): Query<ListCapnoUncompressedWaveformsFromRecord> = TableQuery(65, arrayOf("CapnoV1Uncompressed"), "SELECT id, meta FROM CapnoV1Uncompressed WHERE record_id = ?", 1, { bindString(0, record_id) }) { cursor ->
    ListCapnoUncompressedWaveformsFromRecord(cursor.getString(0)!!, cursor.getString(1))
  }

  /**
   * Unlike the ECG and PPG totals, this one is summed over a record and not over a single
   * waveform. A null temp1 or temp2 counts as 0, while timestamp is required. The result is null
   * when the record has no TempV1 rows.
   */
  public fun totalTempBlobSize(record_id: String): Query<TotalTempBlobSize> = TableQuery(66, arrayOf("TempV1"), "SELECT SUM(LENGTH(timestamp) + IFNULL(LENGTH(temp1), 0) + IFNULL(LENGTH(temp2), 0)) FROM TempV1 WHERE record_id = ?", 1, { bindString(0, record_id) }) { cursor ->
    TotalTempBlobSize(cursor.getLong(0))
  }

  /**
   * Eight parameters, in the same order mapNibpV1 reads the columns back, with sampling_rate last.
   */
  public fun insertNibpWaveform(NibpV1: NibpV1) {
    driver.execute(67, """
        |INSERT INTO NibpV1 (id, record_id, meta, timestamp, start_deflation_index, storage, data, sampling_rate)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
      bindString(0, NibpV1.id)
      bindString(1, NibpV1.record_id)
      bindString(2, NibpV1.meta)
      bindLong(3, NibpV1.timestamp)
      bindLong(4, NibpV1.start_deflation_index)
      bindString(5, NibpV1Adapter.storageAdapter.encode(NibpV1.storage))
      bindBytes(6, NibpV1.data_)
      bindDouble(7, NibpV1.sampling_rate)
    }
    notifyQueries(67) { emit -> emit("NibpV1") }
  }

  public fun loadNibp(id: String): Query<NibpV1> = TableQuery(68, arrayOf("NibpV1"), "SELECT * FROM NibpV1 WHERE id = ?", 1, { bindString(0, id) }, ::mapNibpV1)

  /**
   * Unlike the other per-record lists, this one returns whole rows, blobs included, ordered by
   * ascending timestamp.
   */
  public fun listNibpWaveformsFromRecord(record_id: String): Query<NibpV1> = TableQuery(69, arrayOf("NibpV1"), "SELECT * FROM NibpV1 WHERE record_id = ? ORDER BY timestamp", 1, { bindString(0, record_id) }, ::mapNibpV1)
}
