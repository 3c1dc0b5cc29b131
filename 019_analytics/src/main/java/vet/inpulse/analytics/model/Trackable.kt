/*
 * Defines the common shape of analytics messages as a sealed class. Every shared field is
 * @Transient, so only subclasses' own serialized properties reach JSON. The nested Type enum
 * serializes by lowercase names and can be rebuilt from its stored dbName.
 */
package vet.inpulse.analytics.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

@Serializable
public sealed class Trackable (
  @Transient
  public open val userId: String? = null,
  @Transient
  public open val anonymousId: String? = null,
  @Transient
  public open val timestamp: String? = null,
  @Transient
  public open val context: JsonElement? = null,
  @Transient
  public open val integrations: JsonElement? = null,
  @Transient
  public open val messageId: String? = null,
  @Transient
  public val type: Type = Type.Unknown
) {
  /**
   * The serial names and dbName strings match, so JSON and database use the same text.
   */
  @Serializable
  public enum class Type (
    public val dbName: String
  ) {
    @SerialName("unknown")
    Unknown("unknown"),
    @SerialName("identify")
    Identify("identify"),
    @SerialName("page")
    Page("page"),
    @SerialName("screen")
    Screen("screen"),
    @SerialName("group")
    Group("group"),
    @SerialName("track")
    Track("track"),
    ;
    public companion object {
      /**
       * Matching is exact and case-sensitive: "track" gives Track, "Track" or any unlisted string
       * gives Unknown.
       */
      public fun parse(value: String): Type = when (value) {
        Identify.dbName -> Identify
        Page.dbName -> Page
        Screen.dbName -> Screen
        Group.dbName -> Group
        Track.dbName -> Track
        else -> Unknown
      }
    }
  }
}
