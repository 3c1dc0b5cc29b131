/*
 * Defines SQLDelight column adapters that map Kotlin types onto what SQLite stores. Unsigned ints
 * are stored as Long, while JSON elements and translation maps are stored as text through the
 * shared notificationsJson instance.
 */
package vet.inpulse.notifier.storage

import app.cash.sqldelight.ColumnAdapter
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import vet.inpulse.notifier.Translation
import vet.inpulse.notifier.notificationsJson

val UIntColumnAdapter = object : ColumnAdapter<UInt, Long> {
    override fun decode(databaseValue: Long): UInt {
        // toUInt keeps only the low 32 bits, so a stored value outside 0..4294967295 wraps instead
        // of throwing.
        return databaseValue.toUInt()
    }

    override fun encode(value: UInt): Long {
        return value.toLong()
    }
}

val JsonElementColumnAdapter = object : ColumnAdapter<JsonElement, String> {
    override fun decode(databaseValue: String): JsonElement {
        return notificationsJson.parseToJsonElement(databaseValue)
    }

    override fun encode(value: JsonElement): String {
        return value.toString()
    }
}

val TranslationsColumnAdapter = object : ColumnAdapter<Map<String, Translation>, String> {
    // Built once and used for both directions, so encode and decode agree on one JSON format.
    private val serializer = MapSerializer(String.serializer(), Translation.serializer())

    override fun decode(databaseValue: String): Map<String, Translation> {
        return notificationsJson.decodeFromString(serializer, databaseValue)
    }

    override fun encode(value: Map<String, Translation>): String {
        return notificationsJson.encodeToString(serializer, value)
    }
}
