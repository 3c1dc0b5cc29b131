/*
 * Payload-free message requesting the PPG parameters, identified only by its message type.
 */
package vet.inpulse.miroza.core.protocol.message

internal data object PpgGetParameters : Message(MessageType.PpgGetParameters)
