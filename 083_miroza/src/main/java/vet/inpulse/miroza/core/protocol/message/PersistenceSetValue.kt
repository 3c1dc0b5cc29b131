package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.device.data.PersistenceValue

/**
 * PersistenceSetValue is a message sent by the phone to set the value of a specific PersistenceKey.
 */
data class PersistenceSetValue(
    val value: PersistenceValue
) : Message(
    type = MessageType.PersistenceSetValue
)
