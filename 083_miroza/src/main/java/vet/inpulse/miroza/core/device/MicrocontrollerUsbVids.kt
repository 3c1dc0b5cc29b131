/*
 * Named USB vendor IDs, equal to usbVid values of several DeviceType entries.
 */
package vet.inpulse.miroza.core.device

object MicrocontrollerUsbVids {
    const val TEXAS = 0x2047
    const val MICROCHIP = 0x04D8
}
