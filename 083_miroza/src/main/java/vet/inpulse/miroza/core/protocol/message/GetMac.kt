/*
 * A payload-free singleton message whose whole content is its GetMac type.
 */
package vet.inpulse.miroza.core.protocol.message

internal data object GetMac : Message(MessageType.GetMac)
