package vet.inpulse.miroza.core.protocol.message

/**
 * Generic success/confirmation response.
 */
data object YesConfirm : Message(MessageType.YesConfirm)
