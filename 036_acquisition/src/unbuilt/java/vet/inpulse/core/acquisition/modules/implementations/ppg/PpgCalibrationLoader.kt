/*
 * Fetches PPG calibration parameters from the parameters provider for the module's device type and
 * firmware version, both read from the module anew on every call.
 */
package vet.inpulse.core.acquisition.modules.implementations.ppg

import vet.inpulse.core.acquisition.modules.implementations.ppg.calibration.PpgParametersProvider
import vet.inpulse.miroza.core.device.data.PpgCalibrationParameters

internal class PpgCalibrationLoader(
    private val ppgParametersProvider: PpgParametersProvider,
    private val module: PpgAcquisitionControllerModuleImpl
) {

    suspend operator fun invoke(): PpgCalibrationParameters {
        return ppgParametersProvider.getPpgCalibrationParameters(
            module.deviceType,
            module.firmwareVersion
        )
    }

}
