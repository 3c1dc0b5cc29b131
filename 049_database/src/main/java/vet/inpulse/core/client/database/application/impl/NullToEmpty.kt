/*
 * Maps a nullable string to itself, or to an empty string when it is null.
 */
package vet.inpulse.core.client.database.application.impl

internal val NullToEmpty = { text: String? -> text ?: "" }
