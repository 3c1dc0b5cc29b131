/*
 * Non-sealed marker for ECG acquisition errors that any code may implement.
 */
package vet.inpulse.app.shared.acquisition.data

interface EcgAcquisitionError : AcquisitionError
