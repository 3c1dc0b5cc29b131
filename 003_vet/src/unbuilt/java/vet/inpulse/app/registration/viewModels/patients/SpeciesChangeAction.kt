/*
 * Turns a species change request into the species state: an empty request clears it, a custom name
 * is kept, and a database id is loaded and named through the strings repository.
 */
package vet.inpulse.app.registration.viewModels.patients

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import vet.inpulse.core.models.model.PatientSpecies

internal class SpeciesChangeAction(
    private val request: ChangeSpeciesRequest,
    private val viewModel: PatientProfileViewModel
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val species = when (request) {
            is ChangeSpeciesRequest.Empty -> null
            is ChangeSpeciesRequest.Custom -> PatientSpecies.Custom(name = request.name)
            is ChangeSpeciesRequest.FromDb -> PatientSpecies.FromDb(
                id = request.speciesId,
                name = viewModel.stringsRepository.getSpecies(
                    viewModel.database.loadSpecies(request.speciesId).getOrElse {
                        viewModel.emitNotification(PatientRegistrationNotification.FailedToLoadSpecies)
                        throw it
                    }
                )
            )
        }

        val prev = viewModel._species.value
        viewModel._species.update { species }
        // Only an actual change of species clears the breed, because a breed picked for the old
        // species no longer applies; picking the same species again keeps the breed.
        if (prev != species) {
            viewModel.changeBreed(ChangeBreedRequest.Empty)
        }
    }
}
