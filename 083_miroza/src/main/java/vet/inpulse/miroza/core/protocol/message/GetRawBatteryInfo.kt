/*
 * A fieldless singleton message, distinguished only by its GetRawBatteryInfo type tag.
 */
package vet.inpulse.miroza.core.protocol.message

internal data object GetRawBatteryInfo : Message(MessageType.GetRawBatteryInfo)
