/*
 * Resolves the name of a PatientSpecies.FromDb value by delegating entirely to the patient list
 * view model.
 */
package vet.inpulse.app.registration.screens.patients

import vet.inpulse.app.registration.viewModels.patients.PatientListViewModel
import vet.inpulse.core.models.model.PatientSpecies

private fun patientSpeciesName(viewModel: PatientListViewModel, species: PatientSpecies.FromDb) =
    viewModel.getPatientSpeciesName(species)
