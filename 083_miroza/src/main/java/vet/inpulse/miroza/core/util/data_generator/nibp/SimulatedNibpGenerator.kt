/*
 * Simulates an NIBP cuff cycle as a state machine that emits one pressure sample per nextSample
 * call. A request stores the peak pressure, the final cuff pressure and the slope divided by 600,
 * then restarts at NONE. Each later call moves status on: NONE, then INFLATING (rising 0.05 per
 * sample until above maxPressure), PEAK (101 samples), CONTROLLING (falling by slopeStep until
 * below the final pressure), FINISHING and IDLE. A sinusoid is added to the pressure in the three
 * active phases. reset parks the generator in IDLE, so nextSample returns null until the next
 * request.
 */
package vet.inpulse.miroza.core.util.data_generator.nibp

import vet.inpulse.miroza.core.device.data.NibpStatus
import vet.inpulse.miroza.core.protocol.message.NibpModuleSample
import vet.inpulse.miroza.core.util.data_generator.NibpSampleGenerator
import vet.inpulse.miroza.core.util.data_generator.SinusoidalGenerator
import vet.inpulse.shared.models.NibpProcedureRequest

class SimulatedNibpGenerator() : NibpSampleGenerator {

    private var status: NibpStatus = NibpStatus.NONE

    private val nibpDataBuffer = FloatArray(1)
    private val generator = SinusoidalGenerator(600.0, 1.0, 1.0)

    private var currentPressure = 0f
    private var maxPressure = 0f
    private var minPressure = 0f
    private var slopeStep = 0f
    private val inflateSlopeStep = 0.05f

    private val peakSamples = 100
    private var calibrationTargetPressure = 0f
    private var peakSamplesRun = 0

    override fun requestNibpProcedure(request: NibpProcedureRequest) {
        maxPressure = request.maxPressure.toFloat()
        // With slope 6, each CONTROLLING sample lowers the pressure by 0.01.
        slopeStep = request.slope / 600f
        minPressure = request.finalCuffPressure.toFloat()

        // Every request runs a new cycle from a deflated cuff, as the recorded generator replays
        // its recording from the start.
        resetNibpAcquisitionState(NibpStatus.NONE)
    }

    override fun nextSample(): NibpModuleSample? {
        // Cleared so that states which skip the sinusoid (NONE, FINISHING, CALIBRATING) emit
        // currentPressure alone, not the last wave value.
        nibpDataBuffer[0] = 0f
        when (status) {
            NibpStatus.NONE -> {
                status = NibpStatus.INFLATING
            }

            NibpStatus.INFLATING -> {
                generator.generateData(nibpDataBuffer, 1, 1)
                currentPressure += inflateSlopeStep
                if (currentPressure > maxPressure) {
                    status = NibpStatus.PEAK
                }
            }

            NibpStatus.PEAK -> {
                generator.generateData(nibpDataBuffer, 1, 1)
                peakSamplesRun++
                if (peakSamplesRun > peakSamples) {
                    status = NibpStatus.CONTROLLING
                }
            }

            NibpStatus.CONTROLLING -> {
                generator.generateData(nibpDataBuffer, 1, 1)
                currentPressure -= slopeStep
                if (currentPressure < minPressure) {
                    status = NibpStatus.FINISHING
                }
            }

            NibpStatus.FINISHING -> {
                status = NibpStatus.IDLE
            }

            NibpStatus.IDLE -> {
                // The cycle is over once IDLE was reported: the procedure ends (no more samples)
                // and a new cycle starts only when a request sets status back to NONE.
                resetNibpAcquisitionState(NibpStatus.IDLE)
                return null
            }

            NibpStatus.CALIBRATING -> {
                // Steps 0.05 toward calibrationTargetPressure each sample and keeps swinging
                // around it once reached.
                if (currentPressure < calibrationTargetPressure) {
                    currentPressure += inflateSlopeStep
                } else {
                    currentPressure -= inflateSlopeStep
                }
            }

            NibpStatus.ADJUSTING_CALIBRATION_OFFSET -> TODO()
            NibpStatus.SETTING_PRESSURE -> TODO()
        }
        // Status is read after the switch, so the sample that crosses a threshold already reports
        // the next state.
        return NibpModuleSample(currentPressure + nibpDataBuffer[0], status)
    }

    override fun reset() {
        resetNibpAcquisitionState(NibpStatus.IDLE)
    }

    /**
     * Zeroes the pressure and the peak counter and resets the sinusoid, so each cycle starts from
     * the same wave state.
     */
    fun resetNibpAcquisitionState(initialStatus: NibpStatus) {
        status = initialStatus
        peakSamplesRun = 0
        currentPressure = 0f
        generator.reset()
    }

}
