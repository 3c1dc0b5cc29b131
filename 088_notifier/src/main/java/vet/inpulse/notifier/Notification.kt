/*
 * Serializable notification with an id, optional collapse key, raw JSON payload, default locale
 * and translations keyed by string.
 */
package vet.inpulse.notifier

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class Notification(
    val id: UInt,
    val collapseKey: String? = null,
    val payload: JsonElement,
    val defaultLocale: String,
    val translations: Map<String, Translation>,
)
