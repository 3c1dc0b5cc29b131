/*
 * Tracks active ECG analyses by Uuid: currentAnalyses holds the current id set as state,
 * analysisWindowEvents emits open or bring-to-front requests, and both startNewAnalysis overloads
 * report success as a Boolean.
 */
package vet.inpulse.app.analysis.ecg.services

import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModel
import vet.inpulse.app.shared.analysis.ecg.service.EcgAnalysisStarter
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.core.models.model.KnownSpecies

interface EcgAnalysisServiceManager : EcgAnalysisStarter {
    val currentAnalyses: StateFlow<Set<Uuid>>
    val analysisWindowEvents: SharedFlow<AnalysisWindowEvent>
    override fun startNewAnalysis(recordId: Uuid, reportId: Uuid, species: KnownSpecies): Boolean
    override fun startNewAnalysis(reportRequestDTO: IncloudTelemedicineReportRequestDTO): Boolean
    fun finishAnalysis(analysisId: Uuid)
    /**
     * Nullable result: callers must handle an id with no view model.
     */
    fun getAnalysisViewModelOrNUll(analysisId: Uuid): EcgAnalysisViewModel?
}
