/*
 * A singleton message without fields, tagged only with GetNibpCalibrationParameters type.
 */
package vet.inpulse.miroza.core.protocol.message

internal data object GetNibpCalibrationParameters : Message(MessageType.GetNibpCalibrationParameters)
