package vet.inpulse.miroza.core.protocol.message

/**
 * PersistenceValue is a message sent by the device in response to PersistenceGetValue, and contains the value of a
 * specific PersistenceKey.
 */
data class PersistenceValue(
    val value: vet.inpulse.miroza.core.device.data.PersistenceValue
) : Message(
    type = MessageType.PersistenceValue
)
