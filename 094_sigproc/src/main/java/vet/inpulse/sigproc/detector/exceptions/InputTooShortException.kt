package vet.inpulse.sigproc.detector.exceptions

/**
 * Thrown when the input signal is too short for the detection algorithm to process.
 */
class InputTooShortException(
    message: String = "Input signal is too short.",
) : SigprocException(message)
