/*
 * A singleton message without fields, tagged with MessageType.GetBatteryTemperature only.
 */
package vet.inpulse.miroza.core.protocol.message

internal data object GetBatteryTemperature : Message(MessageType.GetBatteryTemperature)
