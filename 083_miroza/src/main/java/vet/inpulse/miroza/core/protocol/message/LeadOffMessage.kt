package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.device.data.EcgLeadOff

/**
 * The constructor is private, so instances can only be created from within this class.
 */
internal data class LeadOffMessage private constructor(
    val leadOff: EcgLeadOff,
) : Message(MessageType.LeadsOff)
