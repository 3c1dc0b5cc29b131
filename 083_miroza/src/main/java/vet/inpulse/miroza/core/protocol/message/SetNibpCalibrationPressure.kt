/*
 * Carries a calibration pressure as a Short in a SetNibpCalibrationPressure message.
 */
package vet.inpulse.miroza.core.protocol.message

public data class SetNibpCalibrationPressure(
    val pressure: Short,
) : Message(MessageType.SetNibpCalibrationPressure)
