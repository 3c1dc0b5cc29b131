/*
 * Models one patient filter as a sealed set of cases, each holding its own value and passing a
 * fixed string resource up as the shared title.
 */
package vet.inpulse.app.registration.viewModels.patients

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.date
import zalnenex.app.generated.resources.patient_species
import zalnenex.app.generated.resources.query
import org.jetbrains.compose.resources.StringResource
import vet.inpulse.core.models.model.PatientSpecies

sealed class PatientFilter (val title: StringResource){
    data class DateRange(val dateRange: PatientFilterDateRange): PatientFilter(Res.string.date)
    /**
     * The species is nullable and typed to the FromDb case of PatientSpecies, so a custom species
     * cannot be held here.
     */
    data class Species(val species: PatientSpecies.FromDb?): PatientFilter(Res.string.patient_species)
    data class Query(val query:String) : PatientFilter(Res.string.query)
}
