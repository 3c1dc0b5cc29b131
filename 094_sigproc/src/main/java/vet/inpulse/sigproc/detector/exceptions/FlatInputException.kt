package vet.inpulse.sigproc.detector.exceptions

/**
 * Thrown when the input signal is completely flat (all zeros).
 */
class FlatInputException(
    message: String = "Input signal is flat (zero amplitude).",
) : SigprocException(message)
