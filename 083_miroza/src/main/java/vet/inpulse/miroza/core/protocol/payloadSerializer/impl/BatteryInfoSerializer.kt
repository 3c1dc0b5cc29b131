/*
 * Converts battery messages to and from a payload of two little-endian shorts: predicted duration
 * in minutes, then charge. Known battery info writes both values and unknown info writes nothing.
 * Reading falls back to unknown info, with a warning logged, if either short cannot be read.
 */
package vet.inpulse.miroza.core.protocol.payloadSerializer.impl

import okio.BufferedSink
import okio.BufferedSource
import vet.inpulse.miroza.core.device.data.BatteryInfo
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.core.protocol.message.BatteryInfoMessage
import vet.inpulse.miroza.core.protocol.payloadSerializer.MessagePayloadSerializer
import vet.inpulse.shared.log.LoggerInterface

internal object BatteryInfoSerializer : MessagePayloadSerializer<BatteryInfoMessage> {

    private val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)

    override fun serializePayload(sink: BufferedSink, message: BatteryInfoMessage) {
        when (val info = message.info) {
            is BatteryInfo.Normal -> sink.apply {
                // Duration prediction in minutes, then estimated charge; 2 bytes each, little endian
                writeShortLe(info.durationInMinutes)
                writeShortLe(info.charge)
            }

            // Unknown info gives an empty payload; reading it back fails on the first short and so
            // decodes to Unknown again.
            BatteryInfo.Unknown -> Unit
        }
    }

    override fun deserializePayload(source: BufferedSource): BatteryInfoMessage {
        val batteryinfo = try {
             val duration = source.readShortLe()
             val charge = source.readShortLe()
             // Charging is taken only from the sign of the duration. For example, bytes FF FF give
             // a duration of -1, so isCharging is true and the raw -1 is kept as
             // durationInMinutes.
             BatteryInfo.Normal(
                 durationInMinutes = duration.toInt(),
                 charge = charge.toInt(),
                 isCharging = duration < 0,
             )
        } catch (ex: Exception) {
            logger.w { "Failed to deserialize battery info: ${ex.message}" }
            BatteryInfo.Unknown
        }
        return BatteryInfoMessage(batteryinfo)
    }
}
