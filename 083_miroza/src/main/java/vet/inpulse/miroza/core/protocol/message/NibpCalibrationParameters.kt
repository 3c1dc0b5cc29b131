/*
 * NibpCalibrationParameters message holding one float calibration gain.
 */
package vet.inpulse.miroza.core.protocol.message

data class NibpCalibrationParameters(val calibrationGain: Float) :
    Message(type = MessageType.NibpCalibrationParameters)
