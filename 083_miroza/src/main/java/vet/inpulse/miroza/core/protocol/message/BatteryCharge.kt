/*
 * Message tagged BatteryCharge that carries a single integer charge value.
 */
package vet.inpulse.miroza.core.protocol.message

data class BatteryCharge(
    val charge: Int
) : Message(MessageType.BatteryCharge)
