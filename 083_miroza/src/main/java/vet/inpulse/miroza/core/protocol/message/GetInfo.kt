/*
 * A fieldless singleton message, distinguished only by its MessageType.GetInfo tag.
 */
package vet.inpulse.miroza.core.protocol.message

internal data object GetInfo : Message(MessageType.GetInfo)
