/*
 * Models a serializable group event that ties a user or anonymous visitor to a groupId with string
 * traits, passing the shared identity fields and Type.Group up to Trackable.
 */
package vet.inpulse.analytics.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@SerialName("group")
@Serializable
data class Group(
    override val userId: String?,
    override val timestamp: String? = null,
    override val anonymousId: String? = null,
    override val context: JsonElement? = null,
    override val integrations: JsonElement? = null,
    override val messageId: String? = null,
    val groupId: String,
    val traits: Map<String, String> = emptyMap(),
) : Trackable(userId, anonymousId, timestamp, context, integrations, messageId, Type.Group) {
    /**
     * Construction throws IllegalArgumentException when userId and anonymousId are both null,
     * including during deserialization; either one alone is enough.
     */
    init {
        require(
            userId != null || anonymousId != null
        ) { "required; optional if userID is set instead" }
    }
}
