/*
 * Unpacks InCardio v3's three-byte lead-off frame into the P and N bytes that
 * InCardioLeadOffConverter expects, and packs EcgLeadOff back into that frame.
 */
package vet.inpulse.miroza.core.device.data.converters

import vet.inpulse.miroza.core.device.data.EcgLeadOff

object InCardioV3EcgLeadOffConverter {

    // InCardio v3 wraps ECG Leads-Off bits into 3 bytes.
    fun fromDevice(deviceLeadOffData: ByteArray): EcgLeadOff {
        // The 16 bits run from the low nibble of byte 0 to the high nibble of byte 2. For example,
        // the bytes 0xC1, 0x23, 0x40 give P 0x12 and N 0x34.
        val lstatp = ((deviceLeadOffData[0].toInt().and(0x0f)).shl(4)
                or (deviceLeadOffData[1].toInt().and(0xf0)).shr(4)).toByte()

        val lstatn = ((deviceLeadOffData[1].toInt().and(0x0f)).shl(4)
                or (deviceLeadOffData[2].toInt().and(0xf0)).shr(4)).toByte()

        return InCardioLeadOffConverter.fromDevice(lstatp, lstatn)
    }

    fun toDevice(ecgLeadOff: EcgLeadOff): ByteArray {
        val deviceLeadOffBits = convertToDeviceLeadOff(InCardioLeadOffConverter.leadOffBits, ecgLeadOff)

        return listOf(
            (0xc0 or (deviceLeadOffBits and 0xf000).shr(12)),
            (deviceLeadOffBits and 0x0ff0).shr(4),
            (deviceLeadOffBits and 0x000f).shl(4),
        ).map(Int::toByte)
            .toByteArray()
    }
}
