/*
 * Describes one stored notification row. Its Adapter bundles the three conversions this needs,
 * since id, payload and translations are stored as Long or text, while the other columns keep
 * their database types.
 */
package vet.inpulse.notifier.storage

import app.cash.sqldelight.ColumnAdapter
import kotlinx.serialization.json.JsonElement
import vet.inpulse.notifier.Translation

data class Notification_row(
    val id: UInt,
    val collapse_key: String?,
    val payload: JsonElement,
    val default_locale: String,
    val translations: Map<String, Translation>,
    val seen: Long,
    val received_at: Long,
) {
    class Adapter(
        val idAdapter: ColumnAdapter<UInt, Long>,
        val payloadAdapter: ColumnAdapter<JsonElement, String>,
        val translationsAdapter: ColumnAdapter<Map<String, Translation>, String>,
    )
}
