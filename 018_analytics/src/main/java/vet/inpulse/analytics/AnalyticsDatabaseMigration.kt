package vet.inpulse.analytics

import app.cash.sqldelight.logs.LogSqliteDriver
import vet.inpulse.analytics.db.AnalyticsDatabase
import vet.inpulse.shared.log.LoggerInterface
import vet.inpulse.sqlite.migrateDatabase

/**
 * Brings the analytics database up to [AnalyticsDatabase.Schema], without extra after-version callbacks.
 */
internal suspend fun LogSqliteDriver.migrateAnalyticsDatabase(
  logger: LoggerInterface,
) = migrateDatabase(this, AnalyticsDatabase.Schema, logger)
