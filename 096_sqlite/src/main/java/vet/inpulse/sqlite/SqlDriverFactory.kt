/*
 * Builds SQLDelight JDBC SQLite drivers for either a file under a base directory or an in-memory
 * database, with both paths going through one method that sets shared connection properties.
 */
package vet.inpulse.sqlite

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import okio.Path
import java.util.Properties

object SqlDriverFactory {
    fun forPath(name: String, basePath: Path): SqlDriver {
        val fullPath = basePath.resolve(name)
        val url = "jdbc:sqlite:$fullPath"
        return createDriver(url)
    }

    fun inMemory(): SqlDriver = createDriver(url = "jdbc:sqlite:")

    private fun createDriver(url: String): SqlDriver {
        val properties = Properties().apply {
            // Enables foreign-key enforcement on every driver this object creates.
            put("foreign_keys", "true")
        }
        return JdbcSqliteDriver(url, properties)
    }
}
