/*
 * Defines the public handle to the signal store: an interface that adds one QueryQueries accessor
 * to SQLDelight's Transacter, so transactions and queries go through a single object. Its
 * companion hands out the schema and a factory. Both delegate to extension functions on the
 * interface's KClass that sit beside the private implementation, so callers never name that class.
 */
package vet.inpulse.signalstorage

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import vet.inpulse.signalstorage.signalstore.newInstance
import vet.inpulse.signalstorage.signalstore.schema
import vet.inpulse.signalstore.CapnoV1
import vet.inpulse.signalstore.EcgDataV1
import vet.inpulse.signalstore.EcgPulseV1
import vet.inpulse.signalstore.NibpV1
import vet.inpulse.signalstore.PpgDataV1
import vet.inpulse.signalstore.PpgPulseV1
import vet.inpulse.signalstore.QueryQueries
import vet.inpulse.signalstore.Spo2V1
import vet.inpulse.signalstore.TempV1

public interface SignalStorageDatabase : Transacter {
  public val queryQueries: QueryQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = SignalStorageDatabase::class.schema

    /**
     * Each adapter is passed unchanged and in this order to newInstance, which builds the concrete
     * database around the same driver.
     */
    public operator fun invoke(
      driver: SqlDriver,
      CapnoV1Adapter: CapnoV1.Adapter,
      EcgDataV1Adapter: EcgDataV1.Adapter,
      EcgPulseV1Adapter: EcgPulseV1.Adapter,
      NibpV1Adapter: NibpV1.Adapter,
      PpgDataV1Adapter: PpgDataV1.Adapter,
      PpgPulseV1Adapter: PpgPulseV1.Adapter,
      Spo2V1Adapter: Spo2V1.Adapter,
      TempV1Adapter: TempV1.Adapter,
    ): SignalStorageDatabase = SignalStorageDatabase::class.newInstance(
      driver,
      CapnoV1Adapter,
      EcgDataV1Adapter,
      EcgPulseV1Adapter,
      NibpV1Adapter,
      PpgDataV1Adapter,
      PpgPulseV1Adapter,
      Spo2V1Adapter,
      TempV1Adapter,
    )
  }
}
