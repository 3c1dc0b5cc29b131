/*
 * Message tagged BatteryDuration that carries a single integer duration value.
 */
package vet.inpulse.miroza.core.protocol.message

data class BatteryDuration(
    val duration: Int
) : Message(MessageType.BatteryDuration)
