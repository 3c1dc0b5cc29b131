/*
 * Passes registration picker events on to the record profile view model, sending each picked
 * patient, establishment or veterinarian id to the matching change method.
 */
package vet.inpulse.app.registration.viewModels.records.nibp

import vet.inpulse.app.registration.RegistrationAppEvent

internal class RegistrationEventHandler(private val viewModel: NibpRecordProfileViewModel) :
    suspend (RegistrationAppEvent) -> Unit {
    override suspend fun invoke(event: RegistrationAppEvent) {
        // Events of any other type reach the else branch and are ignored.
        when (event) {
            is RegistrationAppEvent.PatientPicked ->
                viewModel.changePatient(event.id)

            is RegistrationAppEvent.EstablishmentPicked ->
                viewModel.changeEstablishment(event.id)

            is RegistrationAppEvent.VeterinarianPicked ->
                viewModel.changeResponsible(event.id)

            else -> Unit
        }
    }
}
