/*
 * Converts InMonitor X's three-byte lead-off frame, which uses the same nibble-shifted layout as
 * InCardio v3, to and from EcgLeadOff with its own four-channel table.
 */
package vet.inpulse.miroza.core.device.data.converters

import vet.inpulse.miroza.core.device.data.EcgChannel
import vet.inpulse.miroza.core.device.data.EcgLeadOff

object InMonitorXEcgLeadOffConverter {

    private val leadOffBits = mapOf(
        EcgChannel.RA to 0x06,
        EcgChannel.LA to 0x200,
        EcgChannel.LL to 0x400,
        EcgChannel.V1 to 0x100,
    )

    fun fromDevice(deviceLeadOffData: ByteArray): EcgLeadOff {
        // Infix calls group left to right, so each term is the byte masked first and then shifted,
        // the same as the parenthesized InCardio v3 code.
        val channelP = (deviceLeadOffData[0].toInt() and 0x0f shl 4) or
                (deviceLeadOffData[1].toInt() and 0xf0 shr 4)
        val channelN = (deviceLeadOffData[1].toInt() and 0x0f shl 4) or
                (deviceLeadOffData[2].toInt() and 0xf0 shr 4)
        // This evaluates as (P shl 8) or N. Both values are already masked to 0..255, so no sign
        // bits leak.
        val deviceLeadOffBits = channelP shl 8 or channelN

        return convertToEcgLeadOff(leadOffBits, deviceLeadOffBits)
    }

    fun toDevice(ecgLeadOff: EcgLeadOff): ByteArray {
        val deviceLeadOffBits = convertToDeviceLeadOff(leadOffBits, ecgLeadOff)

        return listOf(
            (0xc0 or (deviceLeadOffBits and 0xf000 shr 12)),
            (deviceLeadOffBits and 0x0ff0 shr 4),
            (deviceLeadOffBits and 0x000f shl 4),
        ).map(Int::toByte)
            .toByteArray()
    }
}
