/*
 * Defines the contract for a view model behind the ECG report conclusion step. It exposes
 * comments, conclusion text, report parameters per analysis, parameter tables, phrase bank entries
 * and the responsible cardiologist as StateFlows, and offers an update method for each. Through
 * its parent interfaces it also requests module changes and emits notifications.
 */
package vet.inpulse.app.analysis.ecg.viewModels.report.conclusion

import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.StateFlow

import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisChangeModuleRequester
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisSource
import vet.inpulse.app.shared.analysis.ecg.data.EcgReportParameterTableData
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.EcgReportParameterType
import vet.inpulse.core.models.phraseBank.PhraseBankItem

interface EcgAnalysisReportConclusionViewModel :
    EcgAnalysisChangeModuleRequester,
    NotificationProducer<EcgAnalysisViewModelNotifications> {

    val comments: StateFlow<String>
    val conclusion: StateFlow<String>

    /**
     * Selected parameters are keyed by Int, and updateSelectedParameter and
     * removeSelectedParameter take these same keys.
     */
    val selectedReportParameters: StateFlow<Map<Int, EcgReportParameter>>
    val suggestedReportParametersToAnimate: StateFlow<List<EcgReportParameterType>>
    val analysesNumbers: StateFlow<List<Int>>
    val selectedAnalysis: StateFlow<Int>
    val selectedAnalysisParameters: StateFlow<List<EcgReportParameter>>
    /**
     * The parameters table keeps its own selected analysis, separate from selectedAnalysis, and it
     * is set through updateAnalysesParametersTableSelectedAnalysis.
     */
    val analysesParametersTableSelectedAnalysis: StateFlow<Int>
    val analysesParametersTableData: StateFlow<List<EcgReportParameterTableData<EcgReportParameterTableData.Parameter.Value>>>
    val favoriteParametersTableData: StateFlow<List<EcgReportParameterTableData<EcgReportParameterTableData.Parameter.Favorite>>>
    val phraseBankList: StateFlow<List<PhraseBankItem>>

    val cardiologistId: StateFlow<Uuid>
    val cardiologistName: StateFlow<String>

    val analysisSource: EcgAnalysisSource

    fun updateSelectedAnalysis(analysis: Int)
    fun selectParameter(parameter: EcgReportParameter)
    fun selectAllSuggestedParameters()
    fun addAllOtherParameters()

    /**
     * Takes a nullable id even though cardiologistId is a non-null StateFlow, so an implementation
     * must decide how a null update maps onto that flow.
     */
    fun updateLaudistId(laudistId: Uuid?)
    fun updateComments(comments: String)
    fun updateConclusion(conclusion: String)
    /**
     * Phrases are inserted by phrase bank item id, not by their text.
     */
    fun insertSelectedPhraseIdToConclusion(phraseId: Uuid)
    fun insertSelectedPhraseIdToComments(phraseId: Uuid)

    fun updateSelectedParameter(parameterKey: Int?, parameter: EcgReportParameter)
    fun removeSelectedParameter(parameterKey: Int)
    fun updateAnalysesParametersTableSelectedAnalysis(selectedAnalysis: Int)
    fun updateSelectAnalysesFavoriteParameter(
        lead: EcgLead,
        parameter: EcgReportParameterTableData.Parameter.Favorite
    )
}
