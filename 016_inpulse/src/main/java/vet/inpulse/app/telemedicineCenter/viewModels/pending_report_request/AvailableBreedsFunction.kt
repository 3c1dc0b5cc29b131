/*
 * Lists the breeds offered for pending report requests: items are narrowed by the first species
 * filter, their breeds are deduplicated, and a null entry is placed first.
 */
package vet.inpulse.app.telemedicineCenter.viewModels.pending_report_request

import vet.inpulse.app.shared.telemedicine.data.TelemedicineFilter
import vet.inpulse.app.telemedicineCenter.data.RemoteReportRequestItem
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies

internal class AvailableBreedsFunction :
    suspend (List<RemoteReportRequestItem.Pending>, Set<TelemedicineFilter>) -> List<PatientBreed?> {
    override suspend fun invoke(
        reportRequestItems: List<RemoteReportRequestItem.Pending>,
        filters: Set<TelemedicineFilter>
    ): List<PatientBreed?> {

        // Only the first BySpecies filter counts; with none, all items are kept.
        val selectedSpecies = filters
            .filterIsInstance<TelemedicineFilter.BySpecies>()
            .firstOrNull()?.species

        val filteredList = if (selectedSpecies == null) {
            reportRequestItems
        } else {
            when (selectedSpecies) {
                is PatientSpecies.FromDb -> reportRequestItems.filter {
                    // Matches by id; items whose species is not FromDb cast to null and fail the
                    // check.
                    val speciesId = (it.patientSpecies as? PatientSpecies.FromDb)?.speciesId
                    speciesId == selectedSpecies.speciesId
                }

                is PatientSpecies.Custom -> reportRequestItems.filter {
                    val speciesName = (it.patientSpecies as? PatientSpecies.Custom)?.name
                    // A custom selection matches by name only, so database species never match it.
                    speciesName == selectedSpecies.name
                }
            }
        }

        // Breedless items are skipped; keys tag the kind, so database id 5 and custom name 5 both
        // stay.
        val list = filteredList.mapNotNull {
            it.patientBreed
        }.distinctBy {
            when (it) {
                is PatientBreed.FromDb -> "db:${it.breedId}"
                is PatientBreed.Custom -> "custom:${it.name}"
            }
        }
        // With no items this returns just [null].
        return listOf(null) + list
    }
}
