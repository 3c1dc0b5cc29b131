/*
 * Maps BlueZ power state strings to constants; fromValue returns null when no entry's value
 * matches.
 */
package vet.inpulse.miroza.desktop.io.ble

enum class BluezPowerState(val value: String) {

    On("on"),
    Off("off"),
    OffBlocked("off-blocked");

    companion object {
        fun fromValue(value: String): BluezPowerState? = entries.firstOrNull { it.value == value }
    }

}
