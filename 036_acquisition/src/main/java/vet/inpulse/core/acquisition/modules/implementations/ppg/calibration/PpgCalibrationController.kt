package vet.inpulse.core.acquisition.modules.implementations.ppg.calibration

import vet.inpulse.core.acquisition.acquisitionLogModule
import vet.inpulse.core.acquisition.modules.implementations.ppg.PpgStatus
import vet.inpulse.miroza.core.device.data.PpgCalibrationControlMode
import vet.inpulse.miroza.core.device.data.PpgCalibrationParameters
import vet.inpulse.miroza.core.device.data.PpgData
import vet.inpulse.miroza.core.device.data.PpgSampleStatus
import vet.inpulse.miroza.core.device.module.PpgModule
import vet.inpulse.shared.log.LoggerInterface

/**
 * Starts the PPG calibration on the device and reports the sensor status of each sample.
 *
 * In [PpgCalibrationControlMode.FULL_DEVICE] the device calibrates on its own and nothing is sent.
 * Otherwise the parameters from [loadParameters] are sent with [PpgModule.calibratePpg]; from then
 * until the device reports a normal sample the status is [PpgStatus.PERFORMING_CALIBRATION].
 */
internal class PpgCalibrationController(
    private val ppgModule: PpgModule,
    private val loadParameters: suspend () -> PpgCalibrationParameters?,
) {
    private val logger: LoggerInterface = acquisitionLogModule.getLogger("PPG-Calibration")

    /**
     * Written by startPpgCalibration and read and cleared by addSample, possibly from different
     * threads.
     */
    @Volatile
    private var calibrationPending = false

    suspend fun startPpgCalibration() {
        if (ppgModule.ppgCalibrationControlMode == PpgCalibrationControlMode.FULL_DEVICE) {
            logger.d { "PPG calibration is controlled by the device" }
            return
        }
        // A failure to load is handled like missing parameters: it is logged and no calibration
        // starts.
        val parameters = try {
            loadParameters()
        } catch (e: Exception) {
            logger.w(e) { "Could not load the PPG calibration parameters" }
            null
        }
        if (parameters == null) {
            logger.w { "No PPG calibration parameters for this device; calibration not started" }
            return
        }
        // Set before the request, so samples arriving while calibratePpg runs already report
        // calibrating. It is cleared again if the device refuses or the call fails.
        calibrationPending = true
        ppgModule.calibratePpg(parameters)
            .onSuccess { accepted ->
                logger.i { "PPG calibration started: $accepted" }
                if (!accepted) calibrationPending = false
            }
            .onFailure { e ->
                logger.w(e) { "PPG calibration could not be started" }
                calibrationPending = false
            }
    }

    /**
     * The status of [data]: the device's own status, or calibrating while a requested calibration
     * has not yet produced a normal sample.
     */
    fun addSample(data: PpgData): PpgStatus {
        return when (data.status) {
            PpgSampleStatus.CALIBRATING, PpgSampleStatus.ADJUSTING_CALIBRATION -> PpgStatus.PERFORMING_CALIBRATION
            PpgSampleStatus.LEAD_OFF -> PpgStatus.LEAD_OFF
            PpgSampleStatus.NORMAL -> {
                // A normal sample ends the pending state, so later NONE samples count as normal.
                calibrationPending = false
                PpgStatus.NORMAL
            }
            // Devices that send no status count as normal once no calibration is pending.
            PpgSampleStatus.NONE -> if (calibrationPending) PpgStatus.PERFORMING_CALIBRATION else PpgStatus.NORMAL
        }
    }
}
