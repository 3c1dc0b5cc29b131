/*
 * Converts InCardio lead-off status to and from EcgLeadOff. The status is a 16-bit word split into
 * a P byte and an N byte, and the conversion uses a nine-channel bit table that the v3 converter
 * also uses.
 */
package vet.inpulse.miroza.core.device.data.converters

import vet.inpulse.miroza.core.device.data.EcgChannel
import vet.inpulse.miroza.core.device.data.EcgLeadOff

object InCardioLeadOffConverter {

    val leadOffBits = mapOf(
        EcgChannel.RA to 0x06,
        EcgChannel.LA to 0x200,
        EcgChannel.LL to 0x400,
        EcgChannel.V1 to 0x8000,
        EcgChannel.V2 to 0x0800,
        EcgChannel.V3 to 0x1000,
        EcgChannel.V4 to 0x2000,
        EcgChannel.V5 to 0x4000,
        EcgChannel.V6 to 0x100,
    )

    fun fromDevice(channelP: Byte, channelN: Byte): EcgLeadOff {
        // P is sign-extended, but the shift keeps its bits in positions 8 to 15. N is masked so
        // its sign cannot fill the high bits.
        val deviceLeadOffBits = channelP.toInt().shl(8) or (channelN.toInt() and 0xff)
        return convertToEcgLeadOff(leadOffBits, deviceLeadOffBits)
    }

    fun toDevice(ecgLeadOff: EcgLeadOff): ByteArray {
        val deviceLeadOffBits = convertToDeviceLeadOff(leadOffBits, ecgLeadOff)

        return byteArrayOf(
            (deviceLeadOffBits shr 8).toByte(),
            (deviceLeadOffBits).toByte(),
        )
    }
}
