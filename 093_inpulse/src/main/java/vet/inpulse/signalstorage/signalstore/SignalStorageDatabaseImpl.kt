/*
 * Builds the concrete signal-store database and its SQL schema. Outside code reaches this file
 * only through two extensions on KClass<SignalStorageDatabase>. One returns the Schema object. The
 * other constructs the private implementation, which gives the driver to TransacterImpl and,
 * together with the column adapters, to QueryQueries. Schema.create lays out the version-2 tables
 * directly, while migrate brings older databases up step by step through migrateInternal, running
 * AfterVersion callbacks in ascending order between the steps.
 */
package vet.inpulse.signalstorage.signalstore

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import vet.inpulse.signalstorage.SignalStorageDatabase
import vet.inpulse.signalstore.CapnoV1
import vet.inpulse.signalstore.EcgDataV1
import vet.inpulse.signalstore.EcgPulseV1
import vet.inpulse.signalstore.NibpV1
import vet.inpulse.signalstore.PpgDataV1
import vet.inpulse.signalstore.PpgPulseV1
import vet.inpulse.signalstore.QueryQueries
import vet.inpulse.signalstore.Spo2V1
import vet.inpulse.signalstore.TempV1
import kotlin.reflect.KClass

/**
 * Returns the nested Schema object itself, so the companion's Schema and this extension give back
 * the same instance.
 */
public val KClass<SignalStorageDatabase>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = SignalStorageDatabaseImpl.Schema

/**
 * Only way to construct SignalStorageDatabaseImpl, since that class is private to this file; each
 * call yields a new instance.
 */
public fun KClass<SignalStorageDatabase>.newInstance(
  driver: SqlDriver,
  CapnoV1Adapter: CapnoV1.Adapter,
  EcgDataV1Adapter: EcgDataV1.Adapter,
  EcgPulseV1Adapter: EcgPulseV1.Adapter,
  NibpV1Adapter: NibpV1.Adapter,
  PpgDataV1Adapter: PpgDataV1.Adapter,
  PpgPulseV1Adapter: PpgPulseV1.Adapter,
  Spo2V1Adapter: Spo2V1.Adapter,
  TempV1Adapter: TempV1.Adapter,
): SignalStorageDatabase = SignalStorageDatabaseImpl(driver, CapnoV1Adapter, EcgDataV1Adapter,
    EcgPulseV1Adapter, NibpV1Adapter, PpgDataV1Adapter, PpgPulseV1Adapter, Spo2V1Adapter,
    TempV1Adapter)

/**
 * The adapters are not kept as fields and are used once, to build queryQueries. The same driver
 * goes to TransacterImpl and to QueryQueries, so transactions opened through this object and the
 * queries share it.
 */
private class SignalStorageDatabaseImpl(
  driver: SqlDriver,
  CapnoV1Adapter: CapnoV1.Adapter,
  EcgDataV1Adapter: EcgDataV1.Adapter,
  EcgPulseV1Adapter: EcgPulseV1.Adapter,
  NibpV1Adapter: NibpV1.Adapter,
  PpgDataV1Adapter: PpgDataV1.Adapter,
  PpgPulseV1Adapter: PpgPulseV1.Adapter,
  Spo2V1Adapter: Spo2V1.Adapter,
  TempV1Adapter: TempV1.Adapter,
) : TransacterImpl(driver), SignalStorageDatabase {
  // QueryQueries takes the adapters in a different order from this constructor. Each adapter has
  // its own type, so a swapped argument fails to compile instead of binding the wrong table.
  public override val queryQueries: QueryQueries = QueryQueries(driver, EcgDataV1Adapter,
      PpgDataV1Adapter, TempV1Adapter, CapnoV1Adapter, Spo2V1Adapter, PpgPulseV1Adapter,
      EcgPulseV1Adapter, NibpV1Adapter)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // create builds version 2. Raising this number needs a matching branch in migrateInternal and
    // the same change made in create, or new and upgraded databases end up with different layouts.
    public override val version: Long
      get() = 2

    // Builds the full version-2 layout in one pass, so a fresh database never runs
    // migrateInternal: Record already has metadata, and PpgV1 and NibpV1 already have
    // sampling_rate. Each statement runs with no statement identifier and no bound parameters.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE Record (
          |    id TEXT PRIMARY KEY,
          |    patient TEXT,
          |    finished INTEGER,
          |    metadata TEXT
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE Signal (
          |    id INTEGER PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    data BLOB
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE EcgV1 (
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    timestamp INTEGER NOT NULL,
          |    sampling_rate REAL NOT NULL,
          |    channels INTEGER NOT NULL,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      // EcgDataV1 has no primary key, so one ECG's chunks are told apart only by ecg_id plus
      // sequence. The lead blobs are nullable, so a chunk may lack any of them.
      driver.execute(null, """
          |CREATE TABLE EcgDataV1 (
          |    ecg_id TEXT NOT NULL,
          |    sequence INTEGER NOT NULL,
          |    samples INTEGER NOT NULL,
          |    storage TEXT NOT NULL,
          |    d1 BLOB,
          |    d2 BLOB,
          |    v1 BLOB,
          |    v2 BLOB,
          |    v3 BLOB,
          |    v4 BLOB,
          |    v5 BLOB,
          |    v6 BLOB,
          |    lead_off BLOB,
          |    CONSTRAINT waveform_fk FOREIGN KEY (ecg_id) REFERENCES EcgV1(id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE PpgV1 (
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    timestamp INTEGER NOT NULL,
          |    sampling_rate REAL NOT NULL,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE PpgDataV1 (
          |    ppg_id TEXT NOT NULL,
          |    sequence INTEGER NOT NULL,
          |    samples INTEGER NOT NULL,
          |    storage TEXT NOT NULL,
          |    red BLOB NOT NULL,
          |    ir BLOB NOT NULL,
          |    CONSTRAINT waveform_fk FOREIGN KEY (ppg_id) REFERENCES PpgV1(id)
          |)
          """.trimMargin(), 0)
      // The temperature, ECG pulse, PPG pulse, SpO2 and capnography series each get two tables: an
      // Uncompressed one holding a single data blob, and one that adds storage tag columns beside
      // its blobs.
      driver.execute(null, """
          |CREATE TABLE TempV1Uncompressed (
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    data BLOB NOT NULL,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE TempV1(
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    timestamp_storage TEXT NOT NULL,
          |    timestamp BLOB NOT NULL,
          |    temp_storage TEXT NOT NULL,
          |    temp1 BLOB,
          |    temp2 BLOB,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE EcgPulseV1Uncompressed(
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    data BLOB NOT NULL,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE EcgPulseV1(
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    storage TEXT NOT NULL,
          |    data BLOB NOT NULL,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE PpgPulseV1Uncompressed(
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    data BLOB NOT NULL,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE PpgPulseV1(
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    storage TEXT NOT NULL,
          |    data BLOB NOT NULL,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE Spo2V1Uncompressed(
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    data BLOB NOT NULL,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE Spo2V1(
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    timestamp_storage TEXT NOT NULL,
          |    timestamp BLOB NOT NULL,
          |    spo2_storage TEXT NOT NULL,
          |    spo2 BLOB NOT NULL,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE CapnoV1Uncompressed(
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    data BLOB NOT NULL,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE CapnoV1(
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    timestamp_storage TEXT NOT NULL,
          |    timestamp BLOB NOT NULL,
          |    values_storage TEXT NOT NULL,
          |    etco2 BLOB NOT NULL,
          |    ico2 BLOB NOT NULL,
          |    resp_rate BLOB NOT NULL,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE NibpV1(
          |    id TEXT PRIMARY KEY,
          |    record_id TEXT NOT NULL,
          |    meta TEXT,
          |    timestamp INTEGER NOT NULL,
          |    start_deflation_index INTEGER NOT NULL,
          |    storage TEXT NOT NULL,
          |    data BLOB NOT NULL,
          |    sampling_rate REAL NOT NULL,
          |    CONSTRAINT record_fk FOREIGN KEY (record_id) REFERENCES Record(id)
          |)
          """.trimMargin(), 0)
      // The composite indexes serve lookups by parent id alone or by parent id plus sequence; they
      // must come after the tables they index.
      driver.execute(null, "CREATE INDEX ecg_data_v1_index ON EcgDataV1 (ecg_id, sequence)", 0)
      driver.execute(null, "CREATE INDEX ppg_data_v1_index ON PpgDataV1 (ppg_id, sequence)", 0)
      return QueryResult.Unit
    }

    // Each step runs only when oldVersion is at or below the step's source version and newVersion
    // is above it. A database at version 2 gets nothing; one at 0 or 1 moved to 2 gets all three
    // ALTERs.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      if (oldVersion <= 1L && newVersion > 1L) {
        // Adding a NOT NULL column to a table that already has rows needs a DEFAULT; existing rows
        // get 250.0 here and 600.0 in NibpV1.
        driver.execute(null,
            "ALTER TABLE PpgV1 ADD COLUMN sampling_rate REAL NOT NULL DEFAULT 250.0", 0)
        driver.execute(null,
            "ALTER TABLE NibpV1 ADD COLUMN sampling_rate REAL NOT NULL DEFAULT 600.0", 0)
        // metadata stays nullable, so older Record rows read null.
        driver.execute(null, "ALTER TABLE Record ADD COLUMN metadata TEXT", 0)
      }
      return QueryResult.Unit
    }

    // Walks from oldVersion to newVersion and pauses after each callback's version, running the
    // callback once the schema has reached afterVersion + 1. Example: old 1, new 2, one callback
    // at 1. The filter keeps it, migrateInternal(1, 2) runs the ALTERs, the block runs and
    // lastVersion becomes 2, so the final step is skipped.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      var lastVersion = oldVersion
      // Callbacks below oldVersion or at or past newVersion are dropped, so a callback at 2 never
      // runs during an upgrade from 1 to 2. Sorting puts them in ascending order whatever order
      // the callers pass them in.
      callbacks.filter {
        it.afterVersion in oldVersion until newVersion
      }.sortedBy {
        it.afterVersion
      }.forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        callback.block(driver)
        // Moving lastVersion forward stops later steps from rerunning ALTERs that already ran.
        // With two callbacks at 1, the second call is migrateInternal(2, 2), which adds nothing.
        lastVersion = callback.afterVersion + 1
      }
      // Covers the span after the last callback, or the whole span when no callback applies, for
      // example migrateInternal(1, 2) when none are passed.
      if (lastVersion < newVersion) migrateInternal(driver, lastVersion, newVersion)
      return QueryResult.Unit
    }
  }
}
