/*
 * Returns true only for messages that are LeadOffMessage instances, including subclasses, and
 * false for every other message.
 */
package vet.inpulse.miroza.core.device.module.impl.ecg

import vet.inpulse.miroza.core.protocol.message.LeadOffMessage
import vet.inpulse.miroza.core.protocol.message.Message

class LegacyEcgModuleImplStartTrackingLeadOffPredicate {
    suspend operator fun invoke(message: Message): Boolean = message is LeadOffMessage
}
