/*
 * Extension functions send EcgLeadOff to each device family's converter, and either return the
 * encoded bytes or write them to an okio BufferedSink. The two internal helpers do the shared
 * work. Each converter supplies a table from EcgChannel to its device bit mask, and the helpers
 * translate between that device mask and the channel masks that EcgLeadOff uses.
 */
package vet.inpulse.miroza.core.device.data.converters

import okio.BufferedSink
import vet.inpulse.miroza.core.device.data.EcgChannel
import vet.inpulse.miroza.core.device.data.EcgLeadOff

// Agile v2.0
fun EcgLeadOff.toAgileV2LeadOff(sink: BufferedSink) {
    val deviceLeadOffByte = AgileV2EcgLeadOffConverter.toDevice(this)
    sink.write(deviceLeadOffByte)
}

// InMonitor. Basic
fun EcgLeadOff.toInMonitorBasicLeadOff(): Byte =
    InMonitorBasicLeadOffConverter.toDevice(this)

// InCardio
fun EcgLeadOff.toInCardioLeadOff(sink: BufferedSink) {
    val deviceBytes = InCardioLeadOffConverter.toDevice(this)
    sink.write(deviceBytes)
}

// InMonitor. X
fun EcgLeadOff.toInMonitorXLeadOff(): ByteArray =
    InMonitorXEcgLeadOffConverter.toDevice(this)

fun EcgLeadOff.toInMonitorXLeadOff(sink: BufferedSink) {
    val bytes = InMonitorXEcgLeadOffConverter.toDevice(this)
    sink.write(bytes)
}

internal fun convertToEcgLeadOff(
    leadOffBits: Map<EcgChannel, Int>,
    deviceLeadOffBits: Int
): EcgLeadOff {
    var ecgLeadOffMask = 0
    leadOffBits.forEach { (channel, bitMask) ->
        val channelIsOff = deviceLeadOffBits and bitMask > 0
        val channelLeadOffBitMask = channel.leadOffBitMask
        // Adding with += works as OR only while no two channels share a leadOffBitMask bit.
        ecgLeadOffMask += if (channelIsOff) channelLeadOffBitMask else 0
    }

    return EcgLeadOff(ecgLeadOffMask)
}

internal fun convertToDeviceLeadOff(
    leadOffBits: Map<EcgChannel, Int>, ecgLeadOff: EcgLeadOff
): Int {
    var deviceLeadOffMask = 0
    leadOffBits.forEach { (channel, bitMask) ->
        deviceLeadOffMask += if (ecgLeadOff.isChannelOff(channel)) {
            bitMask
        } else {
            0
        }
    }

    return deviceLeadOffMask
}
