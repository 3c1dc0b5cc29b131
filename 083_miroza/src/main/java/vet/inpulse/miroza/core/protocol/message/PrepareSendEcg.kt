package vet.inpulse.miroza.core.protocol.message

/**
 * Asks the device to prepare live ECG data; see [ReadySendEcg].
 */
internal data object PrepareSendEcg : Message(MessageType.PrepareSendEcg)
