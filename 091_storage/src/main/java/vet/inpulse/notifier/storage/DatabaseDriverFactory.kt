/*
 * Builds a JDBC SQLite driver for the given file name; passing the schema lets the driver create
 * or migrate tables according to the stored version.
 */
package vet.inpulse.notifier.storage

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import java.util.Properties
import vet.inpulse.notifier.storage.db.NotifierDatabase

object DatabaseDriverFactory {
    fun create(databaseName: String): SqlDriver {
        return JdbcSqliteDriver(
            url = "jdbc:sqlite:$databaseName",
            properties = Properties(),
            schema = NotifierDatabase.Schema,
        )
    }
}
