/*
 * Wraps one ModulePacket of NibpModuleSample values as NibpData.
 */
package vet.inpulse.miroza.core.protocol.message

data class NibpDataMessage(val data: ModulePacket<NibpModuleSample>) :
    Message(type = MessageType.NibpData)
