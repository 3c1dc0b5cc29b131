/*
 * A message carrying one friendly-name string, tagged MessageType.FriendlyName.
 */
package vet.inpulse.miroza.core.protocol.message

internal data class FriendlyName(
    val friendlyName: String,
) : Message(MessageType.FriendlyName)
