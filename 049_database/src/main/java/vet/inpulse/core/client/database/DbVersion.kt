/*
 * Holds one stored version number per version type; the Adapter maps the type to a String column
 * and the Int to Long.
 */
package vet.inpulse.core.client.database

import app.cash.sqldelight.ColumnAdapter
import vet.inpulse.core.models.model.DbVersionType

data class DbVersion(
    val versionType: DbVersionType,
    val version: Int,
) {
    class Adapter(
        val versionTypeAdapter: ColumnAdapter<DbVersionType, String>,
        val versionAdapter: ColumnAdapter<Int, Long>,
    )
}
