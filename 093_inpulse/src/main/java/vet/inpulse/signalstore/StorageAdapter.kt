/*
 * Keeps a Storage value in a text column as JSON, using the default Json configuration for both
 * directions.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.ColumnAdapter
import kotlinx.serialization.json.Json

internal object StorageAdapter : ColumnAdapter<Storage, String> {
    /**
     * Throws if the stored text is not valid Storage JSON.
     */
    override fun decode(databaseValue: String): Storage {
        return Json.decodeFromString(Storage.serializer(), databaseValue)
    }

    override fun encode(value: Storage): String {
        return Json.encodeToString(Storage.serializer(), value)
    }
}
