/*
 * A singleton message with no data beyond its GetFriendlyName type tag.
 */
package vet.inpulse.miroza.core.protocol.message

internal data object GetFriendlyName : Message(MessageType.GetFriendlyName)
