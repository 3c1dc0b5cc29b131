/*
 * A payload-free singleton message, identified solely by its GetBatteryInfo type.
 */
package vet.inpulse.miroza.core.protocol.message

internal data object GetBatteryInfo : Message(MessageType.GetBatteryInfo)
