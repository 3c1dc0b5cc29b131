/*
 * Packs per-channel lead-off state into one Int. The state can be built from a list of channels or
 * merged over many samples. Companion factories decode raw lead-off bytes from several device
 * families by delegating to their converters.
 */
package vet.inpulse.miroza.core.device.data

import vet.inpulse.miroza.core.device.data.converters.AgileV2EcgLeadOffConverter
import vet.inpulse.miroza.core.device.data.converters.InCardioLeadOffConverter
import vet.inpulse.miroza.core.device.data.converters.InCardioV3EcgLeadOffConverter
import vet.inpulse.miroza.core.device.data.converters.InMonitorBasicLeadOffConverter
import vet.inpulse.miroza.core.device.data.converters.InMonitorXEcgLeadOffConverter

/** Bit set of channels whose lead is off; each channel contributes its own bit mask. */
@JvmInline
value class EcgLeadOff(val leadOffBits: Int) {
    /**
     * ORs each channel's mask into the result, so duplicate channels change nothing and passing no
     * channels gives 0.
     */
    constructor(vararg channelsWithLeadOff: EcgChannel) : this(
        channelsWithLeadOff.fold(0) { acc, channel -> acc or channel.leadOffBitMask }
    )

    constructor(channelsWithLeadOff: Iterable<EcgChannel>) : this(
        channelsWithLeadOff.fold(0) { acc, channel -> acc or channel.leadOffBitMask }
    )

    fun isChannelOff(channel: EcgChannel): Boolean {
        // Infix and binds tighter than >, so this compares the masked bits with zero.
        return leadOffBits and channel.leadOffBitMask > 0
    }

    fun isAnyChannelOff(): Boolean {
        return leadOffBits > 0
    }

    companion object {
        /**
         * Recomputed on every access from all EcgChannel entries.
         */
        val ALL_OFF: EcgLeadOff
            get() = EcgLeadOff(EcgChannel.entries)

        /**
         * An empty vararg folds to 0, so no channel is off.
         */
        val ALL_ON: EcgLeadOff
            get() = EcgLeadOff()

        /**
         * Sets a channel's bit when that channel is off in at least leadOffThreshold samples. For
         * example, threshold 2 with the channel off in 2 of 3 samples sets the bit. Threshold 0
         * sets every channel's bit.
         */
        fun countLeadOffs(leadOffSamples: Iterable<EcgLeadOff>, leadOffThreshold: Int): EcgLeadOff {
            return EcgChannel.entries.toTypedArray().fold(0) { acc, channel ->
                val isChannelLeadOff = leadOffSamples
                    .count { leadOff -> leadOff.isChannelOff(channel) } >= leadOffThreshold
                acc or (if (isChannelLeadOff) channel.leadOffBitMask else 0)
            }.let(::EcgLeadOff)
        }

        /**
         * Each from* factory only forwards its input to the matching converter.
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
