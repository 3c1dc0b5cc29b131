/*
 * Maps the one-byte type tag of an extended info field to an enum entry, with each entry holding
 * its own tag byte for lookup.
 */
package vet.inpulse.miroza.core.protocol.message

internal enum class ExtendedMyInfoFields(val typeByte: Byte) {
    UNKNOWN(0x00),
    SERIAL_NUMBER(0x01),
    FRIENDLY_NAME(0x02),
    BATTERY_INFO_V2(0x03),
    WIFI_CONFIGURATION_V1(0x04),
    WIFI_CONNECTION_INFO_V1(0x05);

    companion object {
        /**
         * Bytes 0x01 to 0x05 match an entry; any other byte, such as 0x00 or 0x06, falls through
         * to UNKNOWN.
         */
        fun fromByte(typeByte: Byte): ExtendedMyInfoFields = when (typeByte) {
            SERIAL_NUMBER.typeByte -> SERIAL_NUMBER
            FRIENDLY_NAME.typeByte -> FRIENDLY_NAME
            BATTERY_INFO_V2.typeByte -> BATTERY_INFO_V2
            WIFI_CONFIGURATION_V1.typeByte -> WIFI_CONFIGURATION_V1
            WIFI_CONNECTION_INFO_V1.typeByte -> WIFI_CONNECTION_INFO_V1
            else -> UNKNOWN
        }
    }
}
