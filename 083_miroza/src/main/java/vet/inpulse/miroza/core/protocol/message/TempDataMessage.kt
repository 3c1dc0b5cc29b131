package vet.inpulse.miroza.core.protocol.message

/**
 * Temperature data message from temperature module.
 *
 * @property data Temperature module data packet containing temperature samples
 */
data class TempDataMessage(val data: ModulePacket<TempModuleSample>) : Message(MessageType.TempData)
