/*
 * Serializes ColorArgb as the int's full eight hex digits with alpha included, and parses such a
 * string back with hexToInt.
 */
package vet.inpulse.shared.utils

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlin.text.hexToInt
import kotlin.text.toHexString

object ColorArgbAsHexStringSerializer :
    KSerializer<ColorArgb> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        "ColorArgbAsColorHtmlStringSerializer",
        PrimitiveKind.STRING
    )


    override fun serialize(
        encoder: Encoder,
        value: ColorArgb
    ) {

        // For example 0x80FF0000 encodes as "80ff0000", which keeps the alpha byte that
        // asHtmlString drops.
        encoder.encodeString(value.argb.toHexString())
    }

    override fun deserialize(decoder: Decoder): ColorArgb {

        // A string that is not valid hex makes hexToInt throw.
        return ColorArgb(decoder.decodeString().hexToInt())

    }


}
