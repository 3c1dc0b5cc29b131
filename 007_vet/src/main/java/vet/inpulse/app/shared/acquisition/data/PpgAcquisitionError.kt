/*
 * Sealed set of Ppg acquisition errors, currently one gain-calibration failure.
 */
package vet.inpulse.app.shared.acquisition.data

sealed interface PpgAcquisitionError : AcquisitionError {
    data object FailedToCalibratePpgGain : PpgAcquisitionError
}
