/*
 * A payload-free singleton message whose only content is its GetFirmwareVersion type.
 */
package vet.inpulse.miroza.core.protocol.message

internal data object GetFirmwareVersion : Message(MessageType.GetFirmwareVersion)
