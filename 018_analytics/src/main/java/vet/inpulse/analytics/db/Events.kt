/*
 * Models one row of the events table: every column except type is a nullable string, and type is
 * stored as a string and mapped to Trackable.Type by the adapter.
 */
package vet.inpulse.analytics.db

import app.cash.sqldelight.ColumnAdapter

import vet.inpulse.analytics.model.Trackable

public data class Events(
  public val userId: String?,
  public val anonymousId: String?,
  public val messageId: String?,
  public val type: Trackable.Type,
  public val timestamp: String?,
  public val traits: String?,
  public val event: String?,
  public val properties: String?,
  public val name: String?,
  public val groupId: String?,
) {
  public class Adapter(
    public val typeAdapter: ColumnAdapter<Trackable.Type, String>,
  )
}
