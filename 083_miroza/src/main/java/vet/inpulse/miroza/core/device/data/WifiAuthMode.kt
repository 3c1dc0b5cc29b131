/*
 * Maps Wi-Fi authentication modes to integer codes and back, with fromByte matching a code to its
 * entry.
 */
package vet.inpulse.miroza.core.device.data

/**
 * The code is an Int, so 0xA0 stays 160 rather than becoming a negative Byte.
 */
enum class WifiAuthMode(val byte: Int) {
    Open(0x01),
    Wep(0x11),
    WpaPsk(0x21),
    Wpa2Psk(0x22),
    WpaWpa2Psk(0x23),
    Wpa3Psk(0x31),
    Wpa2Wpa3Psk(0x33),
    WapiPsk(0xA0),
    Wpa2Enterprise(0x2E),
    Unsupported(0x00);

    companion object {
        /**
         * Unknown codes fall back to Unsupported instead of throwing: 0x22 gives Wpa2Psk, and 0x99
         * gives Unsupported.
         */
        fun fromByte(authModeByte: Int): WifiAuthMode {
            return when (authModeByte) {
                Open.byte -> Open
                Wep.byte -> Wep
                WpaPsk.byte -> WpaPsk
                Wpa2Psk.byte -> Wpa2Psk
                WpaWpa2Psk.byte -> WpaWpa2Psk
                Wpa3Psk.byte -> Wpa3Psk
                Wpa2Wpa3Psk.byte -> Wpa2Wpa3Psk
                WapiPsk.byte -> WapiPsk
                Wpa2Enterprise.byte -> Wpa2Enterprise
                else -> Unsupported
            }
        }
    }
}
