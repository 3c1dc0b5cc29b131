/*
 * Holds one KeyValue row: a non-null key and an optional value_.
 */
package vet.inpulse.analytics.db

public data class KeyValue(
  public val key: String,
  public val value_: String?,
)
