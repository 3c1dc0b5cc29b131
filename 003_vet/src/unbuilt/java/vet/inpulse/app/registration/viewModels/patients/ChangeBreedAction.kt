/*
 * Turns a breed change request into the breed state: an empty request clears it, a custom name is
 * kept as given, and a database id is loaded and named through the strings repository.
 */
package vet.inpulse.app.registration.viewModels.patients

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import vet.inpulse.core.models.model.PatientBreed

internal class ChangeBreedAction(
    private val request: ChangeBreedRequest,
    private val viewModel: PatientProfileViewModel
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val breed = when (request) {
            is ChangeBreedRequest.Empty -> null
            is ChangeBreedRequest.Custom -> PatientBreed.Custom(name = request.name)
            is ChangeBreedRequest.FromDb -> PatientBreed.FromDb(
                id = request.breedId,
                name = viewModel.stringsRepository.getBreed(
                    viewModel.database.loadBreed(request.breedId).getOrElse {
                        // If loading fails, the user is notified and the error is rethrown, so the
                        // breed state is never updated.
                        viewModel.emitNotification(PatientRegistrationNotification.FailedToLoadBreed)
                        throw it
                    }
                )
            )
        }
        viewModel._breed.update { breed }
    }
}
