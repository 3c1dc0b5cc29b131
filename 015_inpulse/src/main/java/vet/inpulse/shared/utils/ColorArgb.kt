/*
 * Wraps a packed ARGB int and converts it to and from a six-digit hex string that leaves out
 * alpha.
 */
package vet.inpulse.shared.utils

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline
import kotlin.text.hexToInt
import kotlin.text.toHexString

@Serializable(ColorArgbAsHexStringSerializer::class)
@JvmInline
value class ColorArgb(val argb: Int) {
    fun asHtmlString(): String {
        // toHexString gives eight digits, for example 0xFF112233 gives "ff112233", and dropping
        // two leaves "112233".
        return argb.toHexString().drop(2)
    }

    companion object {
        fun fromHtmlString(htmlString: String): ColorArgb {
            // Alpha is forced to FF, so "112233" becomes 0xFF112233.
            return ColorArgb("FF$htmlString".hexToInt())
        }
    }
}
