/*
 * A singleton message with no payload; only its GetBatteryDuration type distinguishes it.
 */
package vet.inpulse.miroza.core.protocol.message

internal data object GetBatteryDuration : Message(MessageType.GetBatteryDuration)
