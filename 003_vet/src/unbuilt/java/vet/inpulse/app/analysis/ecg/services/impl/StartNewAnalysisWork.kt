/*
 * Builds the ECG analysis view model for a telemedicine report request, then registers and
 * announces it. Inside a timed block it resolves the patient species, gets a repository from the
 * manager's Koin scope with the TELEMEDICINE source, then a PDF service that receives that
 * repository, so the repository must exist first. Both feed the service behind the view model.
 * Afterwards the creation time is logged, the view model is stored under id, and only then is an
 * OpenNew event emitted for the same id.
 */
package vet.inpulse.app.analysis.ecg.services.impl

import kotlin.time.measureTimedValue
import kotlin.uuid.Uuid

import org.koin.core.component.get
import org.koin.core.parameter.parametersOf

import vet.inpulse.app.analysis.ecg.services.AnalysisWindowEvent
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelImpl
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisSource
import vet.inpulse.app.shared.analysis.ecg.service.EcgReportPdfService
import vet.inpulse.app.shared.analysis.ecg.service.repository.EcgAnalysisRepository
import vet.inpulse.app.shared.utils.toKnownSpecies
import vet.inpulse.app.telemedicineCenter.data.getPatientSpeciesOrNull
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.repository.StaticDataDBConnector
import vet.inpulse.core.models.repository.StringsRepository

/**
 * Runs one analysis setup for a single report request; the id names both the PDF output and the
 * analysis entry.
 */
internal class StartNewAnalysisWork(
    private val manager: EcgAnalysisServiceManagerImpl,
    private val id: Uuid,
    private val reportRequestDTO: IncloudTelemedicineReportRequestDTO,
) {
    suspend fun execute() {
        val timedValueCreateService =
            measureTimedValue {
                val ecgRecordInfo = reportRequestDTO.ecgRecordInfo
                // A species that cannot be resolved or mapped becomes KnownSpecies.UNKNOWN rather
                // than failing.
                val patientKnownSpecies =
                    ecgRecordInfo.getPatientSpeciesOrNull(
                        manager.get<StringsRepository>(),
                        manager.get<StaticDataDBConnector>(),
                    )?.toKnownSpecies() ?: KnownSpecies.UNKNOWN
                val ecgAnalysisRepository: EcgAnalysisRepository =
                    manager.get {
                        parametersOf(
                            EcgAnalysisSource.TELEMEDICINE,
                            reportRequestDTO,
                        )
                    }
                // The PDF service is tied to the id and writes into the manager's telemedicine
                // reports folder.
                val pdfService: EcgReportPdfService =
                    manager.get {
                        parametersOf(
                            id,
                            manager.telemedicineReportsFolder,
                            ecgAnalysisRepository,
                        )
                    }
                val service =
                    EcgAnalysisServiceImpl(
                        id,
                        pdfService,
                        ecgAnalysisRepository,
                        patientKnownSpecies,
                    )
                EcgAnalysisViewModelImpl(
                    service,
                )
            }
        val viewModel = timedValueCreateService.value
        manager.logger.d { "Time to create EcgAnalysisService: ${timedValueCreateService.duration}" }
        manager.updateCurrentAnalysis(
            id = id,
            service = viewModel,
        )
        // The result of tryEmit is not checked, so an event that is not accepted is not retried.
        manager.analysisWindowEvents.tryEmit(
            AnalysisWindowEvent.OpenNew(
                id = id,
            ),
        )
    }
}
