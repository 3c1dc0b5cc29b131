/*
 * Defines the database handle: a Transacter that exposes the query object, with a companion that
 * supplies the schema and builds instances from a driver plus column adapters for the meta,
 * notification_row and retracted_id rows. Both companion members delegate to extension functions
 * on the class reference, so callers never name the implementing class.
 */
package vet.inpulse.notifier.storage.db

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import kotlin.Unit
import vet.inpulse.notifier.storage.Meta
import vet.inpulse.notifier.storage.Notification_row
import vet.inpulse.notifier.storage.NotifierDatabaseQueries
import vet.inpulse.notifier.storage.Retracted_id
import vet.inpulse.notifier.storage.db.notifierstorage.schema
import vet.inpulse.notifier.storage.db.notifierstorage.newInstance

interface NotifierDatabase : Transacter {
    val notifierDatabaseQueries: NotifierDatabaseQueries

    companion object {
        /**
         * The getter asks the class reference for the schema on every access instead of storing
         * it.
         */
        val Schema: SqlSchema<QueryResult.Value<Unit>>
            get() = NotifierDatabase::class.schema

        operator fun invoke(driver: SqlDriver, metaAdapter: Meta.Adapter, notification_rowAdapter: Notification_row.Adapter, retracted_idAdapter: Retracted_id.Adapter): NotifierDatabase =
            NotifierDatabase::class.newInstance(driver, metaAdapter, notification_rowAdapter, retracted_idAdapter)
    }
}
