package vet.inpulse.app.analysis.ecg.services.impl

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.empty_patient
import zalnenex.app.generated.resources.hrv_analysis
import zalnenex.app.generated.resources.interval
import kotlin.ranges.IntRange
import org.jetbrains.compose.resources.getString
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.app.shared.utils.getPatientBreedOrNull
import vet.inpulse.app.shared.utils.getPatientSpeciesOrNull
import vet.inpulse.core.models.model.Gender
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Builds localized title text for ECG report PDFs from record information.
 */
class EcgReportPdfServiceImpl(
    private val stringsRepository: StringsRepository,
    private val staticData: StaticDataDBConnector,
) : EcgReportPdfService {

    // "<HRV analysis> - <exam info> - <interval>: [<range as time interval>]"
    private suspend fun getHrvTitle(
        recordInfos: EcgAnalysisRecordInfos,
        indexes: IntRange,
        samplingFrequency: Float
    ): String {
        return buildString {
            append(getString(Res.string.hrv_analysis))
            append(" - ")
            append(getExamInfo(recordInfos))
            append(" - ")
            append(getString(Res.string.interval))
            // The range is rendered by toIntervalString with the sampling frequency, inside square
            // brackets.
            append(": [" + indexes.toIntervalString(samplingFrequency) + "]")
        }
    }

    // "<patient info> - <record date>"
    private suspend fun getExamInfo(recordInfos: EcgAnalysisRecordInfos): String {
        return buildString {
            val patientName = recordInfos.patientName
            val patientSex = recordInfos.patientSex
            // Species and breed are resolved through the strings and static-data lookups and may
            // be null. getPatientInfo then leaves them out.
            val species = with(recordInfos) { getPatientSpeciesOrNull(stringsRepository, staticData) }
            val breed = with(recordInfos) { getPatientBreedOrNull(stringsRepository, staticData) }
            append(getPatientInfo(patientName, patientSex, species, breed))
            append(" - ")
            append(stringsRepository.getDateAtTime(recordInfos.recordDate))
        }
    }

    /**
     * Builds "<name>, <M|F>, <species>, <breed>". Species and breed are each added only when
     * non-null.
     */
    private suspend fun getPatientInfo(
        name: String?,
        gender: Gender?,
        species: PatientSpecies?,
        breed: PatientBreed?,
    ): String {
        return buildString {
            // Without a name, only the localized empty-patient text is returned, so any known sex,
            // species or breed is dropped.
            if (name != null) {
                append(name)
                append(", ")
                // Null and any gender other than MALE or FEMALE add no letter.
                when (gender) {
                    Gender.MALE -> append("M")
                    Gender.FEMALE -> append("F")
                    else -> {}
                }
                if (species != null) {
                    append(", ")
                    append(species.name)
                }
                if (breed != null) {
                    append(", ")
                    append(breed.name)
                }
            } else {
                append(getString(Res.string.empty_patient))
            }
        }
    }

}
