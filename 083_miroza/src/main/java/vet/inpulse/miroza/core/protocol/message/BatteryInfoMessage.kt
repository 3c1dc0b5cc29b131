/*
 * Wraps a BatteryInfo value in a message tagged BatteryInfo.
 */
package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.device.data.BatteryInfo

data class BatteryInfoMessage(
    val info: BatteryInfo
) : Message(MessageType.BatteryInfo)
