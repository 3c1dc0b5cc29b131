/*
 * Payload-free singleton message tagged EcgGetPadsStatus; every use shares one instance.
 */
package vet.inpulse.miroza.core.protocol.message

data object EcgGetPadsStatus : Message(MessageType.EcgGetPadsStatus)
