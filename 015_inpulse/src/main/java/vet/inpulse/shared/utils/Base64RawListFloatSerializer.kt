/*
 * Serializes a float list as one Base64 string: serialize writes each float's raw IEEE 754 bits as
 * a four-byte big-endian int into an okio Buffer, then Base64-encodes those bytes. Deserialize
 * decodes the string and reads ints back until the buffer is empty.
 */
package vet.inpulse.shared.utils

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import okio.Buffer
import okio.ByteString

object Base64RawListFloatSerializer :
    KSerializer<List<Float>> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "Base64RawListFloatSerializer",
        PrimitiveKind.STRING
    )

    override fun serialize(
        encoder: Encoder,
        value: List<Float>
    ) {
        val buffer = Buffer()
        value.forEach {
            buffer.writeInt(it.toRawBits())
        }
        encoder.encodeString(buffer.readByteString().base64())
    }

    override fun deserialize(decoder: Decoder): List<Float> {
        val byteString: ByteString =
            with(ByteString) { decoder.decodeString().decodeBase64() } ?: return emptyList()
        val buffer =
            Buffer().also {
                it.write(byteString)
            }
        val list =
            ArrayList<Float>(byteString.size / Float.SIZE_BYTES)
        while (!buffer.exhausted()) {
            list.add(Float.fromBits(buffer.readInt()))
        }
        return list
    }
}
