package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.device.data.PersistenceKey

/**
 * PersistenceKeys is a message sent by the device in response to PersistenceGetKeys, and contains the set of
 * persistence keys that are available in the Data model of the device.
 */
data class PersistenceKeys(
    val keys: List<PersistenceKey>
) : Message(
    type = MessageType.PersistenceKeys
)
