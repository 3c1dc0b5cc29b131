/*
 * Converts an IntRange to and from a single string of the form "start-endInclusive", so it can be
 * stored as a primitive string value. On decode, any split or number-parsing failure is rethrown
 * as a SerializationException that carries the offending text.
 */
package vet.inpulse.shared.utils

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlin.ranges.IntRange

object IntRangeSerializer: KSerializer<IntRange> {
    override val descriptor: SerialDescriptor = buildSerialDescriptor("IntRangeSerializer", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: IntRange) {
        // The endpoints are joined with a dash, so 1..5 encodes as "1-5".
        encoder.encodeString("${value.start}-${value.endInclusive}")
    }

    override fun deserialize(decoder: Decoder): IntRange {
        val decodedString = decoder.decodeString()
        return try {
            // Destructuring needs at least two pieces, so an input without a dash throws, as does
            // a non-numeric piece; both cases are rewrapped below.
            val (start, end) = decodedString.split("-")
            IntRange(start.toInt(), end.toInt())
        } catch(ex: Exception) {
            throw SerializationException("Failed to deserialize IntRange from string: $decodedString (it must be in the format 'start-endInclusive')", ex)
        }
    }
}
