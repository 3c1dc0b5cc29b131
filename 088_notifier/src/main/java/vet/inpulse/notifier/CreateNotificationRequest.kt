/*
 * Defines the JSON body for creating a notification, decoded with kotlinx.serialization.
 */
package vet.inpulse.notifier

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Decoding fails when defaultLocale or translations is absent, since only those two have no
 * default values.
 */
@Serializable
data class CreateNotificationRequest(
    val broadcast: Boolean = false,
    val recipients: List<String> = emptyList(),
    val collapseKey: String? = null,
    val payload: JsonElement = JsonObject(emptyMap()),
    val defaultLocale: String,
    val translations: Map<String, Translation>,
)
