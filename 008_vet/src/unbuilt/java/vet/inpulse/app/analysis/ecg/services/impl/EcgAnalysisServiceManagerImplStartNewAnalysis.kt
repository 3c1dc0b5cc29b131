/*
 * Opens a new ECG analysis for a telemedicine report request. It builds a view model around an
 * analysis service whose repository is tied to that request, resolving most collaborators through
 * Koin. It then logs how long construction took, registers the result under the given id and emits
 * an event to open its window.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.time.measureTimedValue
import kotlin.uuid.Uuid

import org.koin.core.component.get

import vet.inpulse.app.analysis.ecg.services.AnalysisWindowEvent
import vet.inpulse.app.analysis.ecg.services.repository.TelemedicineEcgAnalysisRepository
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelImpl
import vet.inpulse.app.shared.utils.toKnownSpecies
import vet.inpulse.app.telemedicineCenter.data.getPatientSpeciesOrNull
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.model.KnownSpecies

internal suspend fun EcgAnalysisServiceManagerImpl.startNewAnalysis(id: Uuid, reportRequestDTO: IncloudTelemedicineReportRequestDTO) {
    val timedValueCreateService = measureTimedValue {
        // Falls back to KnownSpecies.UNKNOWN when the species cannot be found or mapped, so a
        // missing species does not stop the analysis from being built.
        val patientKnownSpecies = getPatientSpeciesOrNull(
            ecgRecordInfo = reportRequestDTO.ecgRecordInfo,
            stringsRepository = get(),
            connector = get()
        )?.toKnownSpecies() ?: KnownSpecies.UNKNOWN
        EcgAnalysisViewModelImpl(
            ecgAnalysisService = EcgAnalysisServiceImpl(
                reportAnalysisRequestId = id,
                ecgReportPDFManager = get(),
                ecgAnalysisRepository = TelemedicineEcgAnalysisRepository(
                    reportRequestDTO = reportRequestDTO,
                    fileUploaderApi = get(),
                    ecgAnalysisFileCache = get(),
                    telemedicineRecordFolderPath = telemedicineRecordDataFolder
                ),
                patientSpecies = patientKnownSpecies
            ),
            pdfToImageConverter = get(),
            platformFileSystem = fileSystem,
            tempDataFolder = tempDataFolder
        )
    }
    val service = timedValueCreateService.value
    logger.d { "Time to create EcgAnalysisService: ${timedValueCreateService.duration}" }
    // The service is registered before the event is emitted, so the id that OpenNew carries has
    // already gone through updateCurrentAnalysis; tryEmit does not suspend.
    updateCurrentAnalysis(id, service)
    analysisWindowEvents.tryEmit(AnalysisWindowEvent.OpenNew(id))
}
