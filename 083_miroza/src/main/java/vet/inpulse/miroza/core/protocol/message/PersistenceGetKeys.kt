package vet.inpulse.miroza.core.protocol.message

/**
 * PersistenceGetKeys is a message sent by the device to request the set of persistence keys that are available in the
 * Data model.
 */
data object PersistenceGetKeys : Message(
    type = MessageType.PersistenceGetKeys
)
