/*
 * Commands posted to the recording command flow, one for each handler action; the interface is
 * sealed, so a when over these commands can be exhaustive.
 */
package vet.inpulse.core.client.acquisition.persistence.internal

internal sealed interface AcquisitionPersistenceCommand {
    data object StartRecording : AcquisitionPersistenceCommand
    data object SaveBack : AcquisitionPersistenceCommand
    data object StopRecording : AcquisitionPersistenceCommand
    data object Finish : AcquisitionPersistenceCommand
}
