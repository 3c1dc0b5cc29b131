/*
 * Stores notifications and retractions in a SQLDelight database, with suspend writes that run on
 * the injected dispatcher and Flow reads that re-emit as the queried tables change. Each compound
 * write runs in one transaction, so the stored row, tombstones, cursor update and retention
 * pruning commit or roll back together. Inserts skip ids that already have a tombstone, and
 * pruning is repeated after inserts and retractions. The companion factory registers column
 * adapters for UInt ids, JSON payloads and translation maps.
 */
package vet.inpulse.notifier.storage

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonElement
import vet.inpulse.notifier.Notification
import vet.inpulse.notifier.Retraction
import vet.inpulse.notifier.Translation
import vet.inpulse.notifier.storage.db.NotifierDatabase

public class NotificationStore(
    private val db: NotifierDatabase,
    private val clock: Clock,
    private val config: RetentionConfig,
    private val dispatcher: CoroutineDispatcher,
) {
    /**
     * The getter reads db.notifierDatabaseQueries again on every access instead of caching it in a
     * field.
     */
    private val queries get() = db.notifierDatabaseQueries

    public suspend fun insert(notification: Notification) {
        withContext(dispatcher) {
            db.transaction {
                insertInTx(notification)
                pruneInTx()
            }
        }
    }

    public suspend fun insertAndAdvanceCursor(notification: Notification) {
        withContext(dispatcher) {
            db.transaction {
                insertInTx(notification)
                // Advancing inside the same transaction means a failed insert rolls back the
                // cursor too, so the cursor cannot pass a notification that was never stored.
                queries.advanceCursor(notification.id)
                pruneInTx()
            }
        }
    }

    private fun insertInTx(notification: Notification) {
        // Notifications that were already retracted are not stored again.
        if (queries.isTombstoned(notification.id).executeAsOneOrNull() != null) return
        // The receipt time comes from the injected clock as epoch milliseconds, which lets tests
        // control what pruneByAge later sees.
        queries.insertOrReplace(
            notification.id,
            notification.collapseKey,
            notification.payload,
            notification.defaultLocale,
            notification.translations,
            notification.id,
            clock.now().toEpochMilliseconds(),
        )
        // Only runs when the notification has a collapse key; without one, earlier rows are left
        // untouched.
        notification.collapseKey?.let { queries.supersedeOlderByCollapseKey(it) }
    }

    public suspend fun retract(retraction: Retraction) {
        withContext(dispatcher) {
            db.transaction { retractInTx(retraction) }
        }
    }

    public suspend fun retractAndAdvanceCursor(retraction: Retraction) {
        withContext(dispatcher) {
            db.transaction {
                retractInTx(retraction)
                queries.advanceCursor(retraction.id)
            }
        }
    }

    /**
     * All ids share one timestamp taken before the loop, so tombstones from a single retraction
     * age out together.
     */
    private fun retractInTx(retraction: Retraction) {
        val now = clock.now().toEpochMilliseconds()
        retraction.retractsIds.forEach { id ->
            queries.insertTombstone(id, now)
            queries.deleteById(id)
        }
        // Rows matched by collapse key are deleted but get no tombstone, unlike the explicit ids
        // above.
        retraction.collapseKey?.let { queries.deleteByCollapseKey(it) }
        pruneInTx()
    }

    public fun observeAll(): Flow<List<Notification>> =
        queries.observeAll(::rowToDomain).asFlow().mapToList(dispatcher)

    public fun observeUnseen(): Flow<List<Notification>> =
        queries.observeUnseen(::rowToDomain).asFlow().mapToList(dispatcher)

    public suspend fun get(id: UInt): Notification? =
        withContext(dispatcher) {
            queries.getById(id, ::rowToDomain).executeAsOneOrNull()
        }

    public suspend fun markSeen(id: UInt) {
        withContext(dispatcher) { queries.markSeen(id) }
    }

    public suspend fun markAllSeen() {
        withContext(dispatcher) { queries.markAllSeen() }
    }

    public suspend fun cursor(): UInt? =
        withContext(dispatcher) {
            // executeAsOne throws if the cursor query returns no row, so this relies on that row
            // already existing; the cursor itself may still be null.
            queries.getCursor().executeAsOne().cursor
        }

    public suspend fun setCursor(id: UInt) {
        withContext(dispatcher) { queries.setCursor(id) }
    }

    public suspend fun prune() {
        withContext(dispatcher) {
            db.transaction { pruneInTx() }
        }
    }

    public suspend fun clear() {
        withContext(dispatcher) { queries.deleteAll() }
    }

    private fun pruneInTx() {
        // Example: now = 1,000,000 ms and maxAgeMs = 600,000 give cutoff = 400,000, and that
        // single cutoff applies to both notifications and tombstones.
        val cutoff = clock.now().toEpochMilliseconds() - config.maxAgeMs
        // The count limit is applied before the age limit within the same transaction.
        queries.pruneByCount(config.maxCount.toLong())
        queries.pruneByAge(cutoff)
        queries.pruneTombstonesByAge(cutoff)
    }

    /**
     * seen and receivedAt are accepted to match the row mapper signature but are dropped, because
     * Notification has no fields for them.
     */
    private fun rowToDomain(
        id: UInt,
        collapseKey: String?,
        payload: JsonElement,
        defaultLocale: String,
        translations: Map<String, Translation>,
        seen: Long,
        receivedAt: Long,
    ): Notification = Notification(
        id = id,
        collapseKey = collapseKey,
        payload = payload,
        defaultLocale = defaultLocale,
        translations = translations,
    )

    public companion object {
        public fun create(
            driverFactory: DatabaseDriverFactory,
            databaseName: String,
            config: RetentionConfig = RetentionConfig(),
            clock: Clock = Clock.System,
            dispatcher: CoroutineDispatcher = defaultIoDispatcher(),
        ): NotificationStore {
            val driver = driverFactory.create(databaseName)
            val notificationAdapter = Notification_row.Adapter(
                UIntColumnAdapter,
                JsonElementColumnAdapter,
                TranslationsColumnAdapter,
            )
            // Meta and Retracted_id reuse UIntColumnAdapter, so ids are converted the same way in
            // every table.
            return NotificationStore(
                db = NotifierDatabase(
                    driver,
                    Meta.Adapter(UIntColumnAdapter),
                    notificationAdapter,
                    Retracted_id.Adapter(UIntColumnAdapter),
                ),
                clock = clock,
                config = config,
                dispatcher = dispatcher,
            )
        }
    }
}
