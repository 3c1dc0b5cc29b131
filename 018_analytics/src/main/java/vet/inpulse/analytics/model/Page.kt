/*
 * Describes a page-view event that kotlinx.serialization tags as "page" and that hands its shared
 * fields up to Trackable with type Page.
 */
package vet.inpulse.analytics.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Page view event. Either [userId] or [anonymousId] must be set.
 */
@Serializable
@SerialName("page")
data class Page(
    override val userId: String?,
    override val timestamp: String? = null,
    override val anonymousId: String? = null,
    override val context: JsonElement? = null,
    override val integrations: JsonElement? = null,
    override val messageId: String? = null,
    val name: String,
    val properties: Map<String, String> = emptyMap()
) : Trackable(
    userId = userId, anonymousId = anonymousId, timestamp = timestamp,
    context = context, integrations = integrations, messageId = messageId,
    type = Type.Page
) {
    init {
        // Fails with IllegalArgumentException only when both ids are null, so Page(userId = null,
        // name = "home") throws, while anonymousId alone passes.
        requireNotNull(userId ?: anonymousId) { "required; optional if userID is set instead" }
    }
}
