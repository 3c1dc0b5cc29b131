/*
 * Carries a SigProcErrorType, with an optional cause passed on to Exception.
 */
package vet.inpulse.sigproc.core

class SigProcException(val error: SigProcErrorType, cause: Throwable? = null) : Exception(cause)
