package vet.inpulse.miroza.core.device.data

import vet.inpulse.miroza.core.device.data.converters.AgileV2EcgLeadOffConverter
import vet.inpulse.miroza.core.device.data.converters.InCardioLeadOffConverter
import vet.inpulse.miroza.core.device.data.converters.InCardioV3EcgLeadOffConverter
import vet.inpulse.miroza.core.device.data.converters.InMonitorBasicLeadOffConverter
import vet.inpulse.miroza.core.device.data.converters.InMonitorXEcgLeadOffConverter

/**
 * Represents the lead-off status for each [EcgChannel] on a single moment in a device.
 * The lead-off status indicates if a cable/electrode is connected or not. If a cable/electrode is
 * connected it means it has data to transmit and, on the other hand, if a cable is disconnected (or
 * is "off") then it does not have data to transmit.
 */
@JvmInline
@Suppress("unused")
value class EcgLeadOff(
    /**
     * The raw lead-off bits mask value that indicates if each channel is either off or on
     * (i.e .: DISCONNECTED or CONNECTED) on a single moment in a device.
     */
    val leadOffBits: Int,
) {
    /**
     * Creates an [EcgLeadOff] "container" of [channelsWithLeadOff] that are DISCONNECTED
     * (i.e.: lead-off). If [channelsWithLeadOff] is empty, it means all channels are CONNECTED.
     */
    constructor(vararg channelsWithLeadOff: EcgChannel) :
        this(channelsWithLeadOff.sumOf { it.leadOffBitMask })

    /**
     * Creates an [EcgLeadOff] "container" of [channelsWithLeadOff] that are DISCONNECTED
     * (i.e.: lead-off). If [channelsWithLeadOff] is empty, it means all channels are CONNECTED.
     */
    constructor(channelsWithLeadOff: Iterable<EcgChannel>) :
        this(channelsWithLeadOff.sumOf { it.leadOffBitMask })

    /**
     * A convenience function to determine if a given [channel] has lead-off (i.e.: DISCONNECTED).
     */
    fun isChannelOff(channel: EcgChannel): Boolean {
        // Each channel owns exactly one bit, so a non-zero AND means that channel's bit is set.
        // With all twelve masks the highest is 2048, so the result stays positive.
        return leadOffBits.and(channel.leadOffBitMask) > 0
    }

    /**
     * A convenience function to determine if ANY channel has lead-off (i.e.: DISCONNECTED).
     */
    fun isAnyChannelOff(): Boolean {
        // Any set bit among the channel masks makes the value positive. Bits outside the masks
        // also count here.
        return leadOffBits > 0
    }

    /**
     * ALL_ON and ALL_OFF build a fresh value on every access. As inline value classes they compare
     * by leadOffBits, so equality checks against them still hold.
     */
    companion object {
        /**
         * Returns an [EcgLeadOff] that represents all channel leads that are "ON" (i.e.:
         * CONNECTED).
         */
        val ALL_ON: EcgLeadOff
            get() = EcgLeadOff(0)

        /**
         * Returns an [EcgLeadOff] that represents all channel leads that are "OFF" (i.e.:
         * DISCONNECTED).
         */
        val ALL_OFF: EcgLeadOff
            get() = EcgLeadOff(EcgChannel.entries)

        /**
         * Determine which [EcgChannel]s have lead-off status considering a [leadOffSamples] sample
         * series, and a [leadOffThreshold] to determine if there are any disconnections by counting
         * the lead-off samples.
         *
         * @see [EcgChannel].
         */
        fun countLeadOffs(
            leadOffSamples: Iterable<EcgLeadOff>,
            leadOffThreshold: Int,
        ): EcgLeadOff {
            // Summing the masks works as a bitwise OR only because each channel has a distinct
            // power of two. For example, RA (1) plus LL (4) gives 5.
            return EcgChannel.entries.sumOf { channel ->
                val leadOffCount = leadOffSamples.count { sample -> sample.isChannelOff(channel) }
                // A threshold of zero or less marks every channel off, even when there are no
                // samples. A threshold of 3 over samples where LA is off twice leaves LA on.
                if (leadOffCount >= leadOffThreshold) {
                    channel.leadOffBitMask
                } else {
                    0
                }
            }.let(::EcgLeadOff)
        }

        /**
         * Each of these factories only delegates to its converter, so the device byte layouts are
         * decoded there and not in this class.
         */
        fun fromInCardio(channelP: Byte, channelN: Byte): EcgLeadOff {
            return InCardioLeadOffConverter.fromDevice(channelP, channelN)
        }

        fun fromAds1293(deviceLeadOffData: ByteArray): EcgLeadOff {
            return AgileV2EcgLeadOffConverter.fromDevice(deviceLeadOffData)
        }

        fun fromInMonitorBasic(deviceLeadOffData: Byte): EcgLeadOff {
            return InMonitorBasicLeadOffConverter.fromDevice(deviceLeadOffData)
        }

        fun fromInMonitorX(deviceLeadOffData: ByteArray): EcgLeadOff {
            return InMonitorXEcgLeadOffConverter.fromDevice(deviceLeadOffData)
        }

        fun fromIncardioV3(deviceLeadOffData: ByteArray): EcgLeadOff {
            return InCardioV3EcgLeadOffConverter.fromDevice(deviceLeadOffData)
        }
    }
}
