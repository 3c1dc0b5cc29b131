/*
 * Encodes a Uuid as a plain string field and decodes it back. A malformed string is reported as a
 * serialization failure rather than an argument error.
 */
package vet.inpulse.shared.utils

import kotlin.uuid.Uuid
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import vet.inpulse.shared.models.fromString

/**
 * Writes a Uuid as its standard 36-character text, e.g. "123e4567-e89b-12d3-a456-426614174000".
 */
object UuidAsStringSerializer : KSerializer<Uuid> {
    /**
     * Uses a STRING primitive kind, so formats such as JSON write the value as a quoted string
     * rather than an object.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "UuidAsStringSerializer",
        PrimitiveKind.STRING
    )

    override fun serialize(encoder: Encoder, value: Uuid) {
        encoder.encodeString(value.toString())
    }

    override fun deserialize(decoder: Decoder): Uuid {
        val decodedString = decoder.decodeString()
        // Wraps IllegalArgumentException so callers of Json.decodeFromString only need to catch
        // SerializationException, and the offending text stays in the message.
        return try {
            Uuid.fromString(decodedString)
        } catch (ex: IllegalArgumentException) {
            throw SerializationException("Failed to deserialize Uuid from string: $decodedString", ex)
        }
    }
}
