/*
 * Defines the closed set of filters a patient list can apply, each carrying the string resource
 * used as its title.
 */
package vet.inpulse.app.registration.viewModels.patients

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.date
import zalnenex.app.generated.resources.patient_species
import zalnenex.app.generated.resources.query

import org.jetbrains.compose.resources.StringResource

import vet.inpulse.core.models.model.PatientSpecies

/**
 * Sealed, so a when over a filter must cover Species, DateRange and Query or add an else.
 */
sealed class PatientFilter(
    val title: StringResource,
) {
    data class Species(val species: PatientSpecies.FromDb?) : PatientFilter(Res.string.patient_species)
    internal data class DateRange(val dateRange: PatientFilterDateRange) : PatientFilter(Res.string.date)
    data class Query(val query: String) : PatientFilter(Res.string.query)
}
