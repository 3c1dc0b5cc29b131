package vet.inpulse.miroza.desktop.io.bluetoothDongle

import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.bluetooth.BluetoothScanner

/**
 * Bluetooth scanner working through a dongle. The dongle is located elsewhere (see
 * [vet.inpulse.miroza.desktop.io.bluetoothDongle.dongle.DongleLocator]) and handed to the scanner
 * through [dongle]; until then the scanner has no adapter to inquire with.
 */
abstract class BluetoothDongleScanner<A, RD> : BluetoothScanner<A, RD>() {
    /**
     * The dongle used for inquiries and connections, or null while none is known.
     */
    abstract var dongle: A?

    override val transport: IOOperator.Interface = IOOperator.Interface.BLUETOOTH_DONGLE
}
