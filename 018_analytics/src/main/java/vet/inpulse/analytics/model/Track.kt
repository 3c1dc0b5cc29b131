/*
 * Describes a serializable track event with an event name and string properties, built on the
 * shared Trackable fields and tagged Type.Track.
 */
package vet.inpulse.analytics.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
@SerialName("track")
data class Track(
    override val userId: String?,
    override val timestamp: String?=null,
    override val anonymousId: String?=null,
    override val context: JsonElement?=null,
    override val integrations: JsonElement?=null,
    override val messageId: String?=null,
    val event: String,
    val properties: Map<String, String> = emptyMap(),
) : Trackable(
    userId, anonymousId, timestamp, context, integrations, messageId,
    Type.Track
) {
    init {
        // Construction throws IllegalArgumentException when both userId and anonymousId are null;
        // either one set is enough, so Track(null, anonymousId = "a", event = "e") is accepted.
        require(userId != null || anonymousId != null) { "required; optional if userID is set instead" }
    }
}
