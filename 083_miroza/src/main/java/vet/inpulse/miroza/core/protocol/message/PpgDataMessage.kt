package vet.inpulse.miroza.core.protocol.message

/**
 * PpgDataMessage carries a packet of PPG module samples.
 */
data class PpgDataMessage(
    val data: ModulePacket<PpgModuleSample>,
) : Message(
    type = MessageType.PpgData,
)
