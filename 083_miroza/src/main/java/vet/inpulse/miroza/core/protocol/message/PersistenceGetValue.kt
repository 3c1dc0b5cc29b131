package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.device.data.PersistenceKey

/**
 * PersistenceGetValue is a message sent by the device to request the value of a specific PersistenceKey.
 */
data class PersistenceGetValue(
    val key: PersistenceKey
) : Message(
    type = MessageType.PersistenceGetValue
)
