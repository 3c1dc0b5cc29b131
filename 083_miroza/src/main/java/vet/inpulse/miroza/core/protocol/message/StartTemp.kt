/*
 * A payload-free singleton message whose type is StartTemp, with data-object equality.
 */
package vet.inpulse.miroza.core.protocol.message

public data object StartTemp : Message(MessageType.StartTemp)
