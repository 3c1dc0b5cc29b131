/*
 * A singleton message with no payload, identified by its GetLeadsOff type.
 */
package vet.inpulse.miroza.core.protocol.message

internal data object GetLeadsOff : Message(MessageType.GetLeadsOff)
