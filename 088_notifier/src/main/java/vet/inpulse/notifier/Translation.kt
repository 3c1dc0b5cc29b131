/*
 * Pairs a title with body text as one serializable value.
 */
package vet.inpulse.notifier

import kotlinx.serialization.Serializable

/**
 * The generated serializer encodes and decodes both fields.
 */
@Serializable
public data class Translation(public val title: String, public val body: String)
