/*
 * A singleton message with no payload beyond its GetBatteryCharge type tag.
 */
package vet.inpulse.miroza.core.protocol.message

internal data object GetBatteryCharge : Message(MessageType.GetBatteryCharge)
