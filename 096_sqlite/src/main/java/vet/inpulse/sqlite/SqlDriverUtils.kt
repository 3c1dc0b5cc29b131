package vet.inpulse.sqlite

import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import vet.inpulse.shared.log.LoggerInterface

/**
 * Creates the schema when the stored user_version is not positive, otherwise migrates it
 * up to the schema version, all inside a single transaction.
 */
suspend fun migrateDatabase(
    driver: SqlDriver,
    schema: SqlSchema<QueryResult.Value<Unit>>,
    logger: LoggerInterface,
    vararg callbacks: AfterVersion
) = SqlTransacter(driver).transaction(noEnclosing = true) {
    val currentVersion = driver.getUserVersion()
    val newVersion = schema.version
    when {
        currentVersion <= 0 -> {
            logger.d { "starting to create database schema version $newVersion" }
            schema.create(driver).await()
            driver.updateDbVersion(newVersion = newVersion)
            logger.d { "database schema (version $newVersion) was created successfully" }
        }

        // When the stored version equals or exceeds schema.version, neither branch runs and the
        // database is left as it is.
        currentVersion < newVersion -> {
            logger.d { "database migration required. current version: $currentVersion, new version: $newVersion" }
            schema.migrate(
                driver = driver,
                oldVersion = currentVersion,
                newVersion = newVersion,
                callbacks = *callbacks,
            ).await()
            // Reached only after migrate completes; if migrate throws, the stored version is not
            // written.
            driver.updateDbVersion(newVersion = newVersion)
            logger.d { "database migrated from version $currentVersion to $newVersion" }
        }
    }
}

suspend fun SqlDriver.getUserVersion(): Long = executeQuery(
    identifier = null,
    sql = "PRAGMA user_version",
    mapper = ::userVersionMapper,
    parameters = 0
).await()

suspend fun SqlDriver.updateDbVersion(newVersion: Long) {
    execute(null, "PRAGMA user_version='$newVersion'", 0).await()
}

// An empty result counts as version 0.
private fun userVersionMapper(cursor: SqlCursor): QueryResult<Long> {
    if (!cursor.next().value) return QueryResult.Value(0)
    return QueryResult.Value(checkNotNull(cursor.getLong(0)))
}
