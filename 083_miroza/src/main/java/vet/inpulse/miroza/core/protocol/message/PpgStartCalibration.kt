/*
 * Message carrying PpgCalibrationParameters under the PpgStartCalibration message type.
 */
package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.device.data.PpgCalibrationParameters

internal data class PpgStartCalibration(val params: PpgCalibrationParameters) :
    Message(MessageType.PpgStartCalibration)
