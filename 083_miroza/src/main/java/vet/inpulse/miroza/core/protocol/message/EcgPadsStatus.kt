/*
 * Protocol message of type EcgPadsStatus carrying one pad on/off flag.
 */
package vet.inpulse.miroza.core.protocol.message

data class EcgPadsStatus(val padIsOn: Boolean) : Message(MessageType.EcgPadsStatus)
