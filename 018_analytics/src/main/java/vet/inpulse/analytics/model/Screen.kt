package vet.inpulse.analytics.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Records a screen view, along with optional extra information about the screen being viewed.
 * Either [userId] or [anonymousId] must be set.
 *
 * @param userId The userId associated with the screen view
 * @param anonymousId An ID associated with the screen if there is no userId
 * @param name The name of the screen. For example, 'Home'.
 * @param properties A dictionary of properties for the screen view
 * @param timestamp The timestamp of when the event occurred
 * @param context A dictionary of extra context to attach to the call
 * @param integrations An object of integrations to enable or disable
 * @param messageId A unique identifier for the call.
 */
@Serializable
@SerialName("screen")
public data class Screen(
    override val userId: String?,
    override val timestamp: String? = null,
    override val anonymousId: String? = null,
    override val context: JsonElement? = null,
    override val integrations: JsonElement? = null,
    override val messageId: String? = null,
    val name: String,
    val properties: Map<String, String> = mapOf()
) : Trackable(
    userId = userId,
    anonymousId = anonymousId,
    timestamp = timestamp,
    context = context,
    integrations = integrations,
    messageId = messageId,
    type = Type.Screen
) {
    /**
     * Runs after the Trackable constructor, so an instance with both IDs null can never exist.
     * Deserialized input is checked the same way, because decoding calls this constructor. A
     * missing ID throws IllegalArgumentException. An empty string still passes, since only null is
     * tested. With userId = null and anonymousId = "a1", the check succeeds.
     */
    init {
        require((userId ?: anonymousId) != null) { "required; optional if userID is set instead" }
    }
}
