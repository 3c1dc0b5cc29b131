/*
 * Payload-free singleton message tagged ConnectBt; every use shares one instance.
 */
package vet.inpulse.miroza.core.protocol.message

data object ConnectBt : Message(MessageType.ConnectBt)
