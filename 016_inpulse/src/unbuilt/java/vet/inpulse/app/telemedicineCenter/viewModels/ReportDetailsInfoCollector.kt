/*
 * Builds one ReportDetailsInfo from each report-request DTO and passes it downstream. Values are
 * read through ecgRecordInfo and formatted with the view model's stringsRepository and staticData.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector
import vet.inpulse.app.registration.viewModels.records.ecg.ReportDetailsInfo
import vet.inpulse.app.telemedicineCenter.data.getPatientBreedOrNull
import vet.inpulse.app.telemedicineCenter.data.getPatientSpeciesOrNull
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO

class ReportDetailsInfoCollector<T : IncloudTelemedicineReportRequestDTO?>(
    private val collector: FlowCollector<ReportDetailsInfo>,
    private val viewModel: BaseTelemedicineRemoteReportViewModel
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Each field takes its own ecgRecordInfo lookup, and a null DTO leaves every such field
        // null.
        val patientOrPetSecondPartOfFullName = value?.ecgRecordInfo { it.patientOrPetSecondPartOfFullName }
        val patientOrPetSurname = value?.ecgRecordInfo { it.patientOrPetSurname }
        // Registration date is formatted with its time of day, while dateOfBirth below gets a
        // date-only format; both calls run even when the input is null.
        val registrationDate = viewModel.stringsRepository.getDateAtTime(
            value?.ecgRecordInfo { it.registrationDate }
        )
        val sex = value?.ecgRecordInfo { it.sex }
        val email = value?.ecgRecordInfo { it.patientOrPetEmail }
        // The requester is the only field with a placeholder, so it shows "-" instead of null.
        val reportRequester = value?.ecgRecordInfo { it.reportRequester } ?: "-"
        // Species and breed go through stringsRepository and staticData instead of being copied
        // raw.
        val species = value?.ecgRecordInfo?.getPatientSpeciesOrNull(
            viewModel.stringsRepository, viewModel.staticData
        )
        val breed = value?.ecgRecordInfo?.getPatientBreedOrNull(
            viewModel.stringsRepository, viewModel.staticData
        )
        val dateOfBirth = viewModel.stringsRepository.getDate(
            value?.ecgRecordInfo { it.dateOfBirth }
        )
        val weight = value?.ecgRecordInfo { it.weight }
        val city = value?.ecgRecordInfo { it.city }
        val countryISO = value?.ecgRecordInfo { it.country }

        // The first-name slot is filled from patientOrPetSecondPartOfFullName, and the country
        // field holds the raw country value.
        val info =
            ReportDetailsInfo(
                registrationDate = registrationDate,
                patientOrPetFirstName = patientOrPetSecondPartOfFullName,
                patientOrPetSurname = patientOrPetSurname,
                sex = sex,
                reportRequester = reportRequester,
                patientOrPetSpecies = species,
                patientOrPetBreed = breed,
                patientOrPetDateOfBirth = dateOfBirth,
                patientOrPetWeight = weight,
                patientOrPetEmail = email,
                patientOrPetCity = city,
                patientOrPetCountry = countryISO
            )

        // Emits exactly one ReportDetailsInfo per upstream value, including nulls.
        collector.emit(info)
    }
}
