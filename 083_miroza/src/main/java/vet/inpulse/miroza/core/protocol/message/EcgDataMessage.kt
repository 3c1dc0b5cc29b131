/*
 * Message tagged EcgData that carries one module packet of ECG samples.
 */
package vet.inpulse.miroza.core.protocol.message

data class EcgDataMessage(
    val data: ModulePacket<EcgModuleSample>
) : Message(MessageType.EcgData)
