/*
 * Closed set of two NIBP failures, so a when over them needs no else branch.
 */
package vet.inpulse.app.shared.acquisition.data

sealed interface NibpAcquisitionError : AcquisitionError {
    data object FailedToCalculateNibpProcedureResult : NibpAcquisitionError
    data object FailedToPerformNibpProcedure : NibpAcquisitionError
}
