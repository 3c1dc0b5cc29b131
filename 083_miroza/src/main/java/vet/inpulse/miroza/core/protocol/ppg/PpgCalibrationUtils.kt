/*
 * Defines a default set of V2 PPG calibration parameters: a lead-off evaluation state, an initial
 * calibration state, a control window of 6, and four control-phase configs in the order G1,
 * AMBDAC, G2, LEDS. Each config gives the minimum, maximum and step for its control value, plus
 * lower and upper bounds for the red and IR values and for their a-prefixed counterparts.
 */
package vet.inpulse.miroza.core.protocol.ppg

import vet.inpulse.miroza.core.device.data.PpgCalibrationParameters
import vet.inpulse.miroza.core.device.data.PpgState

/**
 * Serialized with writePpgCalibrationParametersV2, this takes 5 + 5 + 1 + 4 × 36 = 155 bytes, and
 * the configs go out in list order. The bounds are written as 32-bit little-endian ints, so
 * negative values such as -2_000_000 survive. minValue, maxValue and step are single bytes read
 * back unsigned, so the LEDS range 128–255 stays positive.
 */
val ppgDefaultCalibrationConfig: PpgCalibrationParameters.V2 =
    PpgCalibrationParameters.V2(
        leadOffEvaluationState = PpgState(1, 0, 127, 1, 0, 127, 0),
        initialCalibrationState = PpgState(1, 0, 255, 1, 0, 255, 0),
        controlWindow = 6,
        controlPhaseConfigOrder = listOf(
            // G1f calibration settings
            PpgCalibrationParameters.ControlPhaseConfig(
                controlPhase = PpgCalibrationParameters.ControlPhase.G1,
                minValue = 1,
                maxValue = 7,
                step = 1,
                redMin = 800_000,
                redMax = 1_200_000,
                aRedMin = -2_000_000,
                aRedMax = 2_000_000,
                irMin = 800_000,
                irMax = 1_200_000,
                aIrMin = -2_000_000,
                aIrMax = 2_000_000,
            ),
            // AMBDAC calibration settings
            PpgCalibrationParameters.ControlPhaseConfig(
                controlPhase = PpgCalibrationParameters.ControlPhase.AMBDAC,
                minValue = 0,
                maxValue = 10,
                step = 1,
                aRedMin = -800_000,
                aRedMax = -400_000,
                redMin = 0,
                redMax = 2_000_000,
                aIrMin = -80_000,
                aIrMax = -40_000,
                irMin = 0,
                irMax = 2_000_000,
            ),
            // G2f calibration settings
            PpgCalibrationParameters.ControlPhaseConfig(
                controlPhase = PpgCalibrationParameters.ControlPhase.G2,
                minValue = 0,
                maxValue = 4,
                step = 1,
                redMin = 1_000_000,
                redMax = 1_400_000,
                aRedMin = -2_000_000,
                aRedMax = 2_000_000,
                irMin = 1_000_000,
                irMax = 1_400_000,
                aIrMin = -2_000_000,
                aIrMax = 2_000_000,
            ),
            // LED1/LED2 calibration settings
            PpgCalibrationParameters.ControlPhaseConfig(
                controlPhase = PpgCalibrationParameters.ControlPhase.LEDS,
                minValue = 128,
                maxValue = 255,
                step = 10,
                aRedMin = -1_700_000,
                aRedMax = 1_700_000,
                redMin = -1_700_000,
                redMax = 1_700_000,
                aIrMin = -1_700_000,
                aIrMax = 1_700_000,
                irMin = -1_700_000,
                irMax = 1_700_000,
            )
        ),
    )
