package vet.inpulse.sigproc.detector.exceptions

/**
 * Thrown when the input intervals extend beyond the calibrated signal's length.
 */
class DetectionInputOutOfBoundsException(
    message: String = "Detection interval extends beyond the calibrated signal length.",
) : SigprocException(message)
