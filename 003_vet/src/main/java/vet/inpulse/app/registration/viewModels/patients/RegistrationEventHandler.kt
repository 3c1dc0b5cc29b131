/*
 * Routes registration picker events to the matching patient profile change on the view model,
 * passing along the picked owner id or the species or breed request.
 */
package vet.inpulse.app.registration.viewModels.patients

import vet.inpulse.app.registration.RegistrationAppEvent

internal class RegistrationEventHandler(private val viewModel: PatientProfileViewModel) {
    suspend operator fun invoke(event: RegistrationAppEvent) {
        when (event) {
            is RegistrationAppEvent.OwnerPicked -> viewModel.changeOwner(event.id)
            is RegistrationAppEvent.SpeciesPicked -> viewModel.changeSpecies(event.request)
            is RegistrationAppEvent.BreedPicked -> viewModel.changeBreed(event.request)
            // Other events are not relevant to the patient profile
            else -> {}
        }
    }
}
