package vet.inpulse.analytics.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlin.jvm.JvmInline

/**
 * Identify call.
 * Use this to identify a visitor to your app.
 * The identify call requires a userId or anonymousID and can include traits and other context.
 *
 * @param userId required; optional if anonymousId is set instead
 *
 * @param anonymousId required; optional if userId is set instead
 *
 * @param traits optional
 */
@Serializable
@SerialName(value = "identify")
public data class User(
  override val userId: String?,
  override val anonymousId: String? = null,
  override val context: JsonElement? = null,
  override val integrations: JsonElement? = null,
  override val timestamp: String? = null,
  override val messageId: String? = null,
  val traits: Map<String, String> = mapOf()
) : Trackable(userId, anonymousId, timestamp, context, integrations, messageId, Type.Identify) {

  init {
    // Construction throws IllegalArgumentException when both userId and anonymousId are null,
    // decoded messages included; an empty string still passes, since only null is checked.
    require((userId ?: anonymousId) != null) {
      "required; optional if userID is set instead"
    }
  }

  /**
   * Wraps a trait key, but traits is keyed by plain String, so pass name when filling it.
   */
  @JvmInline
  public value class DefaultTrait(public val name: String)

  public companion object DefaultTraits {

    public val Name: DefaultTrait = DefaultTrait("name")
    public val Email: DefaultTrait = DefaultTrait("email")
    public val Age: DefaultTrait = DefaultTrait("age")

  }

}
