/*
 * Holds a Bluetooth MAC address that must be six uppercase hex pairs joined by colons and not all
 * zeros. The constructor enforces this format. The companion builds instances from twelve-digit
 * strings or from raw bytes, and toByteArray and toNonSeparatedString convert them back.
 */
package vet.inpulse.miroza.core.locator.bluetooth

import okio.ByteString.Companion.decodeHex
import vet.inpulse.miroza.core.util.toHex

class RemoteAddress(val macAddress: String) {

    init {
        // Every factory ends by calling this constructor, so a badly formed address always fails
        // here with IllegalArgumentException.
        require(isValid()) { "The given address <$macAddress> did not match the expected pattern" }
    }

    private fun isValid() =
        Companion.isValid(macAddress)

    fun toNonSeparatedString(): String =
        macAddress.replace(":", "")

    fun toByteArray(): ByteArray =
        macAddress.filter(Char::isLetterOrDigit).decodeHex().toByteArray()

    val macVendor: String
        get() = macAddress.substring(0..7)

    override fun toString(): String =
        macAddress

    companion object {

        /**
         * Accepts only uppercase hex, so a lowercase colon-separated address is rejected.
         */
        private val macAddressRegex = """^([0-9A-F]{2}[:]){5}([0-9A-F]{2})$""".toRegex()

        private val nonSeparatedRegex = "^([0-9A-Fa-f]{12})$".toRegex()

        private const val formatter = "%02X:%02X:%02X:%02X:%02X:%02X"

        fun fromNonSeparatedMac(mac: String): RemoteAddress {
            require(nonSeparatedRegex.matches(mac)) {
                "The given address <$mac> did not match the expected pattern: $nonSeparatedRegex"
            }
            // Inserts a colon after each pair except the last, e.g. "a1b2c3d4e5f6" becomes
            // "A1:B2:C3:D4:E5:F6" once uppercased, so lowercase input is accepted here.
            return buildString {
                repeat(6) {
                    append(mac.substring(it * 2, it * 2 + 2))
                    if (it < 5) append(":")
                }
            }.uppercase().let(::RemoteAddress)
        }

        fun isValid(macAddress: String) =
            macAddressRegex.matches(macAddress) && macAddress != "00:00:00:00:00:00"

        fun fromByteArray(byteArray: ByteArray, offset: Int = 0): RemoteAddress {
            // Six bytes must remain from offset, e.g. size 8 with offset 2 reads indices 2 through
            // 7.
            require(byteArray.size - offset >= 6) { "byteArray.size - offset < 6. size: ${byteArray.size}, offset: $offset." }
            return buildString(17) {
                append(byteArray[offset + 0].toHex())
                for (i in 1..5) {
                    append(":")
                    append(byteArray[offset + i].toHex())
                }
            }.let(::RemoteAddress)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as RemoteAddress

        // Equality and hashCode both depend on macAddress, so the two stay consistent.
        if (macAddress != other.macAddress) return false
        if (macVendor != other.macVendor) return false

        return true
    }

    override fun hashCode(): Int =
        macAddress.hashCode()
}
