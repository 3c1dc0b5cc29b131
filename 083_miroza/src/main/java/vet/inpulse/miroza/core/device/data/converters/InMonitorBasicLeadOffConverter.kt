/*
 * Converts InMonitor Basic's single lead-off byte to and from EcgLeadOff through the shared
 * helpers and a four-channel table in which RA spans two bits.
 */
package vet.inpulse.miroza.core.device.data.converters

import vet.inpulse.miroza.core.device.data.EcgChannel
import vet.inpulse.miroza.core.device.data.EcgLeadOff

object InMonitorBasicLeadOffConverter {

    private val leadOffBits = mapOf(
        EcgChannel.RA to 0x06,
        EcgChannel.LA to 0x20,
        EcgChannel.LL to 0x40,
        EcgChannel.V1 to 0x10,
    )

    fun fromDevice(deviceLeadOffData: Byte): EcgLeadOff {
        // toInt sign-extends, but every table mask fits in the low byte, so only bits 0 to 7 are
        // tested.
        val deviceLeadOffBits = deviceLeadOffData.toInt()

        return convertToEcgLeadOff(leadOffBits, deviceLeadOffBits)
    }

    fun toDevice(ecgLeadOff: EcgLeadOff): Byte {
        val deviceLeadOffBits = convertToDeviceLeadOff(leadOffBits, ecgLeadOff)

        return deviceLeadOffBits.toByte()
    }
}
