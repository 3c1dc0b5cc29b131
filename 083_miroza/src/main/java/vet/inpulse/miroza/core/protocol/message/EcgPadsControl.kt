/*
 * Protocol message of type EcgPadsControl carrying one pad on/off flag.
 */
package vet.inpulse.miroza.core.protocol.message

data class EcgPadsControl(val padIsOn: Boolean) : Message(MessageType.EcgPadsControl)
