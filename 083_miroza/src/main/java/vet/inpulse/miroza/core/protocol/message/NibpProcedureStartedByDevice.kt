package vet.inpulse.miroza.core.protocol.message

/**
 * NibpProcedureStartedByDevice is a message sent by the device to confirm that a NIBP measurement procedure has been
 * successfully started on its side.
 */
data object NibpProcedureStartedByDevice : Message(
    type = MessageType.NibpProcedureStartedByDevice
)
