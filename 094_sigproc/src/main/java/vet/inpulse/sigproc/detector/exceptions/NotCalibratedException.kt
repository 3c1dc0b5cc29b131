package vet.inpulse.sigproc.detector.exceptions

/**
 * Thrown when detection is attempted before the detector has been calibrated.
 */
class NotCalibratedException(
    message: String = "Detector has not been calibrated.",
) : SigprocException(message)
