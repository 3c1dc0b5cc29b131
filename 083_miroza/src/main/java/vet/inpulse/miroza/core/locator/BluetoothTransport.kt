package vet.inpulse.miroza.core.locator

/**
 * The Bluetooth transport a device is reached over.
 */
enum class BluetoothTransport {
    /** Bluetooth classic (BR/EDR). */
    BR_EDR,

    /** Bluetooth Low Energy. */
    LE
}
