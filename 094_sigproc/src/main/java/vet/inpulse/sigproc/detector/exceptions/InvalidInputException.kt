package vet.inpulse.sigproc.detector.exceptions

/**
 * Thrown when an input argument is invalid.
 */
class InvalidInputException(
    message: String = "Invalid input.",
) : SigprocException(message)
