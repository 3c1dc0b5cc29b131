/*
 * Maps Agile v2 lead-off status between the device's byte layout and EcgLeadOff, using the shared
 * helpers with a three-channel bit table.
 */
package vet.inpulse.miroza.core.device.data.converters

import vet.inpulse.miroza.core.device.data.EcgChannel
import vet.inpulse.miroza.core.device.data.EcgLeadOff

object AgileV2EcgLeadOffConverter {

    private val leadOffBits = mapOf(
        EcgChannel.RA to 0x0a,
        EcgChannel.LA to 0x01,
        EcgChannel.LL to 0x04,
    )

    fun fromDevice(deviceLeadOffData: ByteArray): EcgLeadOff {
        // Only the first byte is read, so an empty array throws IndexOutOfBoundsException.
        val deviceLeadOff = deviceLeadOffData[0].toInt()
        return convertToEcgLeadOff(leadOffBits, deviceLeadOff)
    }

    fun toDevice(ecgLeadOff: EcgLeadOff): ByteArray {
        val deviceLeadOff = convertToDeviceLeadOff(leadOffBits, ecgLeadOff)
        return ByteArray(3).apply {
            // Only byte 0 carries lead-off bits. The 0xcf mask clears bits 4 and 5, and bytes 1
            // and 2 stay zero.
            this[0] = (deviceLeadOff and 0xcf).toByte()
        }
    }
}
