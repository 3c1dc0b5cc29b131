/*
 * Carries one Float calibration gain in a SetNibpCalibrationParameters protocol message.
 */
package vet.inpulse.miroza.core.protocol.message

public data class SetNibpCalibrationParameters(
    val calibrationGain: Float,
) : Message(MessageType.SetNibpCalibrationParameters)
