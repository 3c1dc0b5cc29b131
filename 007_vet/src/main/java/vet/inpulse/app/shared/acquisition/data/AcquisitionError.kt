/*
 * Sealed root for acquisition errors, so its direct subtypes must share its package and module.
 */
package vet.inpulse.app.shared.acquisition.data

sealed interface AcquisitionError
