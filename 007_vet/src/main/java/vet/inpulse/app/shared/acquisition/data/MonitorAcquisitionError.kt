/*
 * Non-sealed marker for monitor acquisition errors that any code may implement.
 */
package vet.inpulse.app.shared.acquisition.data

interface MonitorAcquisitionError : AcquisitionError
