/*
 * Payload-free singleton message tagged ConnectUsb; every use shares one instance.
 */
package vet.inpulse.miroza.core.protocol.message

data object ConnectUsb : Message(MessageType.ConnectUsb)
