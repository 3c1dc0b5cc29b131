/*
 * Extension helpers that read telemedicine report requests and ECG record info. They derive a
 * request's status from its reported and canceled flags, and pull the patient's name, breed and
 * species out of the record version. Breed and species are suspend calls because they may load
 * rows from static data before the shared helpers resolve them.
 */
package vet.inpulse.app.telemedicineCenter.data

import vet.inpulse.app.shared.utils.getPatientBreedOrNull
import vet.inpulse.app.shared.utils.getPatientSpeciesOrNull
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.cloud.dto.EcgRecordInfoDTO
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Pending is the exact negation of isFinished, so every request is in exactly one of the two
 * states.
 */
val IncloudTelemedicineReportRequestDTO.isPending: Boolean
    get() = !isReported && !isCanceled


val IncloudTelemedicineReportRequestDTO.isFinished: Boolean
    get() = isReported || isCanceled

val EcgRecordInfoDTO.patientName: String?
    get() = when(this) {
        is EcgRecordInfoDTO.V1 -> patientName
    }

suspend fun EcgRecordInfoDTO.getPatientBreedOrNull(
    stringsRepository: StringsRepository,
    staticData: StaticDataDBConnector
): PatientBreed? {
    return when(this) {
        is EcgRecordInfoDTO.V1 -> {
            // A null id skips the lookup, and getOrNull turns a failed load into null; the custom
            // breed text still goes to the helper either way.
            getPatientBreedOrNull(
                breed = patientBreedId?.let { staticData.loadBreed(it) }?.getOrNull(),
                customBreed = patientCustomBreed,
                stringsRepository
            )
        }
    }
}

suspend fun EcgRecordInfoDTO.getPatientSpeciesOrNull(
    stringsRepository: StringsRepository,
    staticData: StaticDataDBConnector
): PatientSpecies? {
    return when(this) {
        is EcgRecordInfoDTO.V1 -> {
            // Same resolution as breed: a missing id or failed load gives a null species alongside
            // the custom species text.
            getPatientSpeciesOrNull(
                species = patientSpeciesId?.let { staticData.loadSpecies(it) }?.getOrNull(),
                customSpecies = patientCustomSpecies,
                stringsRepository
            )
        }
    }
}
