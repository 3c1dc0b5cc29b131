/*
 * A singleton message with no payload beyond its GetSerialNumber type.
 */
package vet.inpulse.miroza.core.protocol.message

internal data object GetSerialNumber : Message(MessageType.GetSerialNumber)
