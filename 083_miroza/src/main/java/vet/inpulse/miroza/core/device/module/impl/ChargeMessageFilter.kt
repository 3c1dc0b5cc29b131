/*
 * Predicate over protocol messages that accepts only BatteryCharge messages and rejects every
 * other type.
 */
package vet.inpulse.miroza.core.device.module.impl

import vet.inpulse.miroza.core.protocol.message.BatteryCharge
import vet.inpulse.miroza.core.protocol.message.Message

private class ChargeMessageFilter: (Message) -> Boolean {
    override fun invoke(message: Message): Boolean {
        return message is BatteryCharge
    }
}
