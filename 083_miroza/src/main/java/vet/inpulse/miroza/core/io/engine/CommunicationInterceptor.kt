package vet.inpulse.miroza.core.io.engine

import vet.inpulse.miroza.core.protocol.message.MessageType

interface CommunicationInterceptor {
    /**
     * Called for all valid frame the device receives.
     */
    fun onMessageReceived(messageType: MessageType, data: ByteArray) {}
    /**
     * Both callbacks default to no-op, so implementers override only what they need.
     */
    fun onMessageSent(messageType: MessageType, data: ByteArray) {}
}
