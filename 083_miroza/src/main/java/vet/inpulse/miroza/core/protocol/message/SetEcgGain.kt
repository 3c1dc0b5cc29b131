/*
 * Carries a single EcgGain value as the payload of a SetEcgGain protocol message.
 */
package vet.inpulse.miroza.core.protocol.message

public data class SetEcgGain(
    val ecgGain: EcgGain,
) : Message(MessageType.SetEcgGain)
