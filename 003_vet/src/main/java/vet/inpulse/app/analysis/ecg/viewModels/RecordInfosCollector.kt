/*
 * Builds the record-information view state from the record infos the downloader emits, one full
 * rebuild per emission. Labels for gender, age, weight, date, species and breed come from the view
 * model's strings repository, partly combined with its static data. A null record still produces a
 * complete state, with blanks and defaults in every field.
 */
package vet.inpulse.app.analysis.ecg.viewModels

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgAnalysisRecordInfos
import vet.inpulse.app.shared.analysis.ecg.data.viewstate.EcgRecordInfosViewState
import vet.inpulse.app.shared.utils.getPatientBreedOrNull
import vet.inpulse.app.shared.utils.getPatientSpeciesOrNull

internal class RecordInfosCollector(
    private val viewModel: EcgAnalysisViewModelImpl,
) : FlowCollector<EcgAnalysisRecordInfos?> {
    /**
     * A null record is accepted and yields a state with empty text, null species and breed, and a
     * zero record date.
     */
    override suspend fun emit(recordInfos: EcgAnalysisRecordInfos?) {
        val recordInfosViewState = viewModel.recordInfosViewState
        val patientName = recordInfos?.patientName ?: ""
        val patientOwnerName = recordInfos?.patientOwnerName ?: ""
        // Gender, weight and date receive the possibly null raw value directly, so the repository
        // decides what text to show when it is absent.
        val patientGender = viewModel.stringsRepository.getGender(recordInfos?.patientSex)
        val patientAge =
            recordInfos?.patientBirthDate?.let { viewModel.stringsRepository.getAge(it) } ?: ""
        val patientWeight = viewModel.stringsRepository.getWeight(recordInfos?.patientWeight)
        // Species and breed stay null, not empty, when the record or its lookup is missing.
        val patientSpecies = recordInfos?.getPatientSpeciesOrNull(
            stringsRepository = viewModel.stringsRepository,
            staticData = viewModel.staticData,
        )
        val patientBreed = recordInfos?.getPatientBreedOrNull(
            stringsRepository = viewModel.stringsRepository,
            staticData = viewModel.staticData,
        )
        val patientInfosViewState = EcgRecordInfosViewState.PatientInfosViewState(
            name = patientName,
            ownerName = patientOwnerName,
            gender = patientGender,
            age = patientAge,
            weight = patientWeight,
            species = patientSpecies,
            breed = patientBreed,
        )
        val recordResponsibleName = recordInfos?.recordResponsibleName ?: ""
        val establishmentName = recordInfos?.establishmentName ?: ""
        val recordCreationDate = viewModel.stringsRepository.getDateAtTime(recordInfos?.recordDate)
        val comments = recordInfos?.comments ?: ""
        val drugs = recordInfos?.drugs ?: ""
        // The previous value is ignored and the whole state is replaced, so no field from an
        // earlier record survives.
        recordInfosViewState.update {
            EcgRecordInfosViewState(
                patientInfos = patientInfosViewState,
                responsibleName = recordResponsibleName,
                establishmentName = establishmentName,
                examDateTime = recordCreationDate,
                comments = comments,
                drugs = drugs,
                refCode = recordInfos?.refCode ?: "",
                recordDate = recordInfos?.recordDate ?: 0L,
            )
        }
    }
}
