package vet.inpulse.miroza.core.protocol.message

/**
 * Signals that live ECG data is ready to be sent.
 */
internal data object ReadySendEcg : Message(MessageType.ReadySendEcg)
