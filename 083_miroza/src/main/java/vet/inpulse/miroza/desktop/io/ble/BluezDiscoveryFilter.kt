/*
 * Maps BlueZ discovery filter transport strings to constants; fromValue returns null when no
 * entry's value matches.
 */
package vet.inpulse.miroza.desktop.io.ble

enum class BluezDiscoveryFilter(val value: String) {
    Auto("auto"),
    BR_EDR("bredr"),
    LE("le");


    companion object {
        fun fromValue(value: String): BluezDiscoveryFilter? = entries.firstOrNull { it.value == value }
    }
}
