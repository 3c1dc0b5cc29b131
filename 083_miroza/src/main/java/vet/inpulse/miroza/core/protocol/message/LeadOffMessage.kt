package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.device.data.EcgLeadOff

/**
 * Lead-off state of the ECG channels as reported by the device.
 */
internal data class LeadOffMessage(
    val leadOff: EcgLeadOff,
) : Message(MessageType.LeadsOff)
