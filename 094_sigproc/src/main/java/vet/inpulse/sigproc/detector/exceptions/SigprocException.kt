package vet.inpulse.sigproc.detector.exceptions

/**
 * Base exception for all ECG detection errors.
 */
sealed class SigprocException(message: String) : RuntimeException(message)
